/*
 * Shows downloaded flyer pages as swipeable images, or a toast in the device language when the
 * FlyerComplete preference is false. onCreate lists the private flyer directory, sorts the files
 * by natural name order, and stores their count and names in the static NUM_ITEMS and IMAGE_NAME.
 * The pager adapter and each SwipeFragment read those statics by position. They must be filled
 * before the adapter is attached, since getCount and onCreateView read them directly.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class Flyer extends FragmentActivity {

    /**
     * Defaults to 5 until onCreate replaces it with the file count. getCount returns this value as
     * the number of pages.
     */
    static int NUM_ITEMS = 5;
    /**
     * Index i holds the file name shown on page i.
     */
    public static String[] IMAGE_NAME;

    ImageFragmentPagerAdapter imageFragmentPagerAdapter;

    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flyer);

        // verify if there is a file to show
        Context context = this.getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(
                "bravivel.belita.BraviVelBelitaSupermercados", Context.MODE_PRIVATE);
        Boolean flyerComplete = settings.getBoolean("FlyerComplete", false);

        if ( flyerComplete == false ){

            String language = Locale.getDefault().getLanguage();
            if ( language.equalsIgnoreCase("es") ){

                Toast.makeText(this.getApplicationContext(),
                        "Folleto no disponible. Avisaremos cuando hay folleto.", Toast.LENGTH_LONG)
                        .show();
            }
            else{

                Toast.makeText(this.getApplicationContext(),
                        "Folheto indisponível. Será notificado quando houver um folheto.", Toast.LENGTH_LONG)
                        .show();
            }
        }
        else{ // flyer is available

            File folder = this.getApplicationContext().getDir("flyer", Context.MODE_PRIVATE);
            File [] listOfFiles = folder.listFiles();

            NUM_ITEMS = listOfFiles.length;
            IMAGE_NAME = new String[NUM_ITEMS];
            // Pages follow natural name order, so folheto2 comes before folheto10.
            Arrays.sort(listOfFiles, new NaturalOrderComparator());
            for ( int i = 0; i < listOfFiles.length; i++ ){
                if ( listOfFiles[i].isFile() ){
                    IMAGE_NAME[i] = listOfFiles[i].getName();
                }
            }

            // The adapter is attached only when a flyer is available; otherwise the pager gets no
            // adapter and shows no pages.
            imageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager(), this.getApplicationContext());
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(imageFragmentPagerAdapter);
        }
    }

    /**
     * Creates one SwipeFragment per position. FragmentStatePagerAdapter keeps only the saved state
     * of pages that are off screen, not their views.
     */
    public static class ImageFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private Context ctx;

        public ImageFragmentPagerAdapter(FragmentManager fm, Context contxt) {
            super(fm);
            this.ctx = contxt;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 shows IMAGE_NAME[0], which is the first file in natural name order.
            return SwipeFragment.newInstance(position, this.ctx);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Each page decodes its own file from the flyer directory when its view is built and frees the
     * bitmap when the view is destroyed.
     */
    public static class SwipeFragment extends Fragment {

        /**
         * This field is shared by all instances and is set only in newInstance. onCreateView uses
         * its own activity, which pages that Android restores in a new process have too.
         */
        private static Context ctx;
        /**
         * Kept so onDestroyView can release the decoded pixels.
         */
        private Bitmap myBitmap;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View swipeView = inflater.inflate(R.layout.swipe_fragment, container, false);
            TouchImageView imageView = (TouchImageView) swipeView.findViewById(R.id.imageView);

            // position comes from the arguments Bundle set in newInstance, which Android keeps
            // when it recreates the fragment.
            int position = getArguments().getInt("position");

            File mydir = getActivity().getDir("flyer", Context.MODE_PRIVATE);
            File imgFile = new File(mydir, Flyer.IMAGE_NAME[position]);
            // decodeFile returns null when the file cannot be decoded, in which case the view
            // shows no image.
            myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imageView.setImageBitmap(myBitmap);

            return swipeView;
        }

        static SwipeFragment newInstance(int position, Context contxt) {

            ctx = contxt;
            SwipeFragment swipeFragment = new SwipeFragment();
            // Passing position through arguments, rather than a field, lets a recreated fragment
            // still find its page.
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            swipeFragment.setArguments(bundle);
            return swipeFragment;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // recycle frees the bitmap's memory once its view is gone. Nulling the field stops a
            // later call from recycling it twice.
            if (myBitmap != null) {
                myBitmap.recycle();
                myBitmap = null;
            }
        }
    }
}
