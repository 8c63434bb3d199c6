/*
 * Shows promotion images in a swipeable pager, with two text fields and a price under each image.
 * If the "PromotionsComplete" flag is not set, only a toast is shown and no adapter is attached.
 * Otherwise onCreate lists the files in the private "promotions" directory, sorts them, and stores
 * their names and count in static fields. The adapter and each SwipeFragment read those fields. A
 * page's position indexes both the sorted file list and the records in "PromotionsText", so the
 * file order must match the record order.
 */
package bravivel.belita;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class Promotions extends FragmentActivity {

    /**
     * Static page count; the adapter's getCount returns it. On the complete path it is overwritten
     * with the number of directory entries.
     */
    static int NUM_ITEMS = 5;

    /**
     * Static so SwipeFragment, a static nested class, can look up a page's file name by position.
     */
    public static String[] IMAGE_NAME;

    ImageFragmentPagerAdapter imageFragmentPagerAdapter;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.promotions);

        SharedPreferences settings = getApplicationContext().getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);

        Boolean promotionsComplete = settings.getBoolean("PromotionsComplete", false);

        if (!promotionsComplete) {
            String language = Locale.getDefault().getLanguage();
            if (language.equalsIgnoreCase("es")){
                Toast.makeText(getApplicationContext(), "Promociones no disponibles. Avisaremos cuando hay promociones.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Promoções indisponíveis. Será notificado quando houver promoções.", Toast.LENGTH_LONG).show();
            }
        }  else {

            File folder = getApplicationContext().getDir("promotions", Context.MODE_PRIVATE);
            File[] listOfFiles = folder.listFiles();

            // Counts every entry, not only regular files, so the pager gets one page per entry.
            NUM_ITEMS = listOfFiles.length;

            IMAGE_NAME = new String[NUM_ITEMS];

            // This ordering decides which image pairs with which text record: index i here is
            // matched to the i-th "§" record.
            Arrays.sort(listOfFiles, new NaturalOrderComparator());

            for (int i = 0; i < listOfFiles.length; i++) {
                // Only regular files get a name; any other entry leaves its slot null.
                if (listOfFiles[i].isFile()) {
                    IMAGE_NAME[i] = listOfFiles[i].getName();
                }
            }

            imageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager(), getApplicationContext());

            viewPager = (ViewPager) findViewById(R.id.pager);

            viewPager.setAdapter(imageFragmentPagerAdapter);
        }
    }

    public static class ImageFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private Context ctx;

        public ImageFragmentPagerAdapter(FragmentManager fragmentManager, Context contxt) {
            super(fragmentManager);
            ctx = contxt;
        }

        @Override
        public int getCount() {
            // Reads the static count set in onCreate rather than anything held by the adapter.
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {

            // newInstance also sets the static context; onCreateView uses the page's own activity.
            return SwipeFragment.newInstance(position, ctx);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The state adapter removes the page and keeps only its saved state, and the page's
            // onDestroyView then releases its bitmap.
            super.destroyItem(container, position, object);

        }
    }

    /**
     * One pager page. It decodes the image at its position and fills the three text views from the
     * matching text record.
     */
    public static class SwipeFragment extends Fragment {

        /**
         * Kept as a field so onDestroyView can recycle the decoded bitmap.
         */
        private Bitmap myBitmap;
        /**
         * Shared by all instances and set in newInstance. onCreateView uses its own activity,
         * which pages that Android restores in a new process have too.
         */
        private static Context ctx;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View swipeView = inflater.inflate(R.layout.swipe_fragment_promotions, container, false);
            TouchImageView imageView = (TouchImageView) swipeView.findViewById(R.id.imageView);
            // Position comes from the arguments set in newInstance, which the framework restores
            // with the fragment.
            int position = getArguments().getInt("position");

            File mydir = getActivity().getDir("promotions", Context.MODE_PRIVATE);
            File imgFile = new  File(mydir, IMAGE_NAME[position]);
            myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            imageView.setImageBitmap(myBitmap);

            SharedPreferences settings = getActivity().getSharedPreferences("bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
            String promotionsText = settings.getString("PromotionsText", "");
            // Records are separated by "§" and fields by "£". With "A£B£1,99§C£D£2,49", position 1
            // gives "C" for textView33, "D" for textView32 and "2,49" as the price.
            String[] promotionsTextArrayString = promotionsText.split("§");
            String[] promotionTextArrayString = promotionsTextArrayString[position].split("£");

            TextView tv36 = (TextView) swipeView.findViewById(R.id.textView36);
            TextView tv33 = (TextView) swipeView.findViewById(R.id.textView33);
            TextView tv32 = (TextView) swipeView.findViewById(R.id.textView32);

            String productPrice = promotionTextArrayString[2];
            tv33.setText(promotionTextArrayString[0]);
            tv32.setText(promotionTextArrayString[1]);
            tv36.setText(productPrice);

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // Usable height is screen height minus 16dp padding top and bottom. At 1920px and
            // density 3 that is 1920 − 96 = 1824.
            int pxlHeight = metrics.heightPixels;
            float padding = 16;
            float paddingInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, metrics);
            pxlHeight = (int) (pxlHeight - (2 * paddingInPx));

            // Integer math truncates. 1824 × 85 / 100 = 1550, and 1550 × 15 / 100 = 232px as the
            // price's maximum height.
            int eightyFivePercentHeight = (pxlHeight * 85) / 100;
            int priceHeight = (eightyFivePercentHeight * 15) / 100;

            // Starts at the full allowed height in pixels; the loop below only shrinks from here.
            tv36.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceHeight);

            float textSize = tv36.getTextSize();

            // Measures the wrapped price at a fixed 1000px width. The loop shrinks the text one
            // unit at a time until its height fits within priceHeight.
            int measuredHeight = new StaticLayout(productPrice, tv36.getPaint(), 1000, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, true).getHeight();
            while (measuredHeight > priceHeight) {
                textSize-=1.0f;
                tv36.setTextSize(textSize);
                measuredHeight = new StaticLayout(productPrice, tv36.getPaint(), 1000, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, true).getHeight();
            }
            return swipeView;
        }

        /**
         * Puts position into the arguments Bundle, not a field, so a recreated page still knows
         * which image and record to show.
         */
        static SwipeFragment newInstance(int position, Context contxt) {

            ctx = contxt;

            SwipeFragment swipeFragment = new SwipeFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);

            swipeFragment.setArguments(bundle);

            return swipeFragment;

        }

        /**
         * Recycles the bitmap when the page view is torn down. Nulling it stops a second recycle,
         * and the next onCreateView decodes the file again.
         */
        @Override
        public void onDestroyView() {

            super.onDestroyView();
            if (myBitmap != null) {
                myBitmap.recycle();
                myBitmap = null;
            }

        }
    }
}
