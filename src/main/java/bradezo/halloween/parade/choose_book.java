/*
 * Grid picker for one pumpkin part. The adapter takes its count and images from whichever
 * PumpkinMain list matches PumpkinMain.mode. Tapping a cell passes its position to the PumpkinView
 * held in PumpkinMain.viewRef, if there is one, and closes the activity.
 */
package bradezo.halloween.parade;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.Objects;

import bradezo.halloween.parade.pumpkin.PumpkinMain;
import bradezo.halloween.parade.pumpkin.PumpkinView;

import util.ScreenUtil;

public class choose_book extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.choose_book);
        final GridView list = findViewById(R.id.gridview);
        list.setAdapter(new GridAdapter(this));
        list.setOnItemClickListener((parent, v, position, id) -> {
            // ThreadLocal.get returns only a value set on the calling thread. This listener runs
            // on the UI thread, so it finds a view only if one was set there.
            ThreadLocal<PumpkinView> viewRef = PumpkinMain.viewRef;
            if (viewRef.get() != null) {
                PumpkinView view = viewRef.get();
                // select receives the tapped position, which is the same index getView used to
                // pick that cell's image.
                Objects.requireNonNull(view).select(position);
            }

            // The activity closes after any tap, whether or not a view was found.
            finish();

        });
    }

    /**
     * This override and the lifecycle overrides after it only call super.
     */
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    public class GridAdapter extends BaseAdapter {
        private final Context context;

        public GridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            try {
                // Switching on a null mode throws NullPointerException, and so does a null list.
                // Both are caught and the count falls back to 0, as it also does for any mode
                // without a case here.
                switch (PumpkinMain.mode) {
                    case pumpkin:
                        return PumpkinMain.pumpkinImages.size();
                    case rot:
                        return PumpkinMain.rotImages.size();
                    case nos:
                        return PumpkinMain.nosImages.size();
                    case glaza:
                        return PumpkinMain.glazaImages.size();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are just positions; getView reads the image by position from the
            // current mode's list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DisplayMetrics dm = ScreenUtil.getDisplayMetrics(getWindowManager());
            // Cells are square and a quarter of the screen width, so a 1080 px wide display gives
            // 270 px cells.
            int imageWidth = (dm.widthPixels) / 4;

            ImageView imageView;
            // A recycled view already has its size, scale type and padding, so only its image is
            // replaced below.
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(imageWidth, imageWidth));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(2, 2, 2, 2);
            } else {
                imageView = (ImageView) convertView;
            }

            // Unlike getCount, this switch catches nothing. GridView only asks for positions below
            // the count, which is nonzero only when the matching list exists.
            switch (PumpkinMain.mode) {
                case pumpkin:
                    imageView.setImageResource(PumpkinMain.pumpkinImages.get(position).intValue());
                    break;
                case rot:
                    imageView.setImageResource(PumpkinMain.rotImages.get(position).intValue());
                    break;
                case nos:
                    imageView.setImageResource(PumpkinMain.nosImages.get(position).intValue());
                    break;
                case glaza:
                    imageView.setImageResource(PumpkinMain.glazaImages.get(position).intValue());
                    break;
            }

            return imageView;
        }
    }
}
