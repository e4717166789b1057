/*
 * Shows one image at a time from DatabaseMaster, with previous and next arrows that step an index
 * through 0 to count minus 1, and a menu for rating, version info and a link to other apps.
 * onCreate restores the index, loads its bitmap and calls updateUI. Each arrow click changes the
 * index, reloads the bitmap and calls updateUI again, which hides any arrow that would leave the
 * range. Pressing back goes through rateAppIfNeedAndExit, which shows the rating dialog only if
 * the last image was reached with the next arrow and no rating is stored; otherwise the activity
 * finishes.
 */
package maksim.kolosov.landscapesrivers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.Locale;

public class MainActivity extends AppCompatActivity
{
    /**
     * Bundle key under which the current image index survives recreation, such as on rotation.
     */
    final  String IMAGE_INDEX_KEY = "IMAGE_INDEX_KEY";

    Context        mContext;
    DatabaseMaster mDatabaseMaster;
    /**
     * mImageIndex stays within 0 to mNumberOfImages minus 1 only because updateUI hides whichever
     * arrow would step outside that range.
     */
    int            mImageIndex, mNumberOfImages;
    /**
     * Set only by the next arrow and never put in the bundle, so it goes back to false whenever
     * the activity is recreated.
     */
    boolean        mLatestImageWasReached;
    Bitmap         mImageBitmap;
    ImageView      mImageView, mPreviousImageView, mNextImageView, mMenuImageView;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        mDatabaseMaster         = new DatabaseMaster(mContext);
        // Only the index is restored; with no saved state the viewer starts at the first image.
        mImageIndex             = savedInstanceState != null ? savedInstanceState.getInt(IMAGE_INDEX_KEY) : 0;
        mNumberOfImages         = mDatabaseMaster.getNumberOfImages();
        mLatestImageWasReached  = false;

        findViewsByIds();
        setOnClickListeners();

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The bitmap must be loaded before updateUI, because updateUI hands mImageBitmap to Glide.
        mImageBitmap = mDatabaseMaster.getImageBitmap(mImageIndex);

        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(IMAGE_INDEX_KEY, mImageIndex);
    }

    @Override
    public void onBackPressed()
    {
        rateAppIfNeedAndExit();
    }



    private void findViewsByIds()
    {
        mImageView         = findViewById(R.id.imageView);
        mPreviousImageView = findViewById(R.id.imageView2);
        mNextImageView     = findViewById(R.id.imageView3);
        mMenuImageView     = findViewById(R.id.imageView4);
    }

    private void updateUI()
    {
        if (mImageIndex > 0)
            mPreviousImageView.setVisibility(View.VISIBLE);
        else
            mPreviousImageView.setVisibility(View.GONE);

        // Example: with 5 images, index 0 hides previous and index 4 hides next; with 1 image both
        // arrows are hidden.
        if (mImageIndex < mNumberOfImages - 1)
            mNextImageView.setVisibility(View.VISIBLE);
        else
            mNextImageView.setVisibility(View.GONE);

        Glide.with(mContext).load(mImageBitmap).into(mImageView);
    }


    private void setOnClickListeners()
    {
        mPreviousImageView.setOnClickListener(view ->
        {
            // There is no bounds check here, because the previous arrow is GONE at index 0 and
            // cannot be clicked there.
            mImageIndex--;
            mImageBitmap = mDatabaseMaster.getImageBitmap(mImageIndex);
            updateUI();
        });

        mNextImageView.setOnClickListener(view ->
        {
            mImageIndex++;
            // With 5 images, stepping from index 3 to 4 sets the flag, and it stays true even if
            // the user then goes back.
            if (mImageIndex == mNumberOfImages - 1)
                mLatestImageWasReached = true;

            mImageBitmap = mDatabaseMaster.getImageBitmap(mImageIndex);
            updateUI();
        });

        mMenuImageView.setOnClickListener(view ->
        {
            openExtraMenuDialog();
        });
    }

    private void rateApplicationDialog()
    {
        AlertDialog.Builder rateApp_builder = new AlertDialog.Builder(mContext);

        rateApp_builder.setTitle(mContext.getString(R.string.app_name));

        rateApp_builder.setIcon(R.drawable.labelpng);

        // The rate button and the already-done button both store the rated flag (rate does it
        // inside rateApplication), so this dialog is not shown on later exits; remind later only
        // finishes and leaves the flag unset.
        rateApp_builder.setPositiveButton(mContext.getString(R.string.rate_application), (dialogInterface, i) ->
        {
            rateApplication();
            finish();
        });

        rateApp_builder.setNegativeButton(mContext.getString(R.string.remind_later), (dialogInterface, i) -> finish());

        rateApp_builder.setNeutralButton(mContext.getString(R.string.already_done_exclamation), (dialogInterface, i) ->
        {
            mDatabaseMaster.saveRateApplicationWasDone(true);
            Toast.makeText(mContext, mContext.getString(R.string.thanks_exclamation), Toast.LENGTH_LONG).show();
            finish();
        });

        rateApp_builder.setMessage(mContext.getString(R.string.rate_app_message));

        // Back and outside taps cannot dismiss the dialog, so the user must pick one of the three
        // buttons, and each of them finishes the activity.
        rateApp_builder.setCancelable(false);

        rateApp_builder.show();
    }

    private void openExtraMenuDialog()
    {
        String[] choice = new String[] {mContext.getString(R.string.rate_application),
                                        mContext.getString(R.string.app_version),
                                        mContext.getString(R.string.other_apps)
        };


        AlertDialog.Builder extra_menu_builder = new AlertDialog.Builder(mContext);

        // index is the position in choice, so the case numbers must follow the order of the array.
        extra_menu_builder.setItems(choice, (dialog, index) ->
        {
            switch (index)
            {
                case 0:
                    rateApplication();
                    break;
                case 1:
                    showApplicationInfoDialog();
                    break;
                case 2:
                {
                    String otherAppsUrl = "https://apps-author.example/android-apps";
                    // Devices whose default language is Russian get a different page.
                    if (Locale.getDefault().getLanguage().equals("ru"))
                        otherAppsUrl = "https://ru.apps-author.example/android-apps";

                    Intent browse_all_my_apps = new Intent(Intent.ACTION_VIEW, Uri.parse(otherAppsUrl));
                    startActivity(browse_all_my_apps);
                }
                    break;
            }
        });

        extra_menu_builder.setCancelable(true);

        extra_menu_builder.show();
    }

    private void showApplicationInfoDialog()
    {
        AlertDialog.Builder info_builder = new AlertDialog.Builder(mContext);

        info_builder.setTitle(mContext.getString(R.string.app_name));

        info_builder.setIcon(R.drawable.labelpng);

        // The message holds the version name from BuildConfig and two fixed release dates, one per
        // line.
        info_builder.setMessage(mContext.getString(R.string.application_version)        + ": " + BuildConfig.VERSION_NAME + "\n" +
                                mContext.getString(R.string.date_of_current_version)    + ": " + "04.01.2022" + "\n" +
                                mContext.getString(R.string.date_of_first_version)      + ": " + "20.10.2019");

        info_builder.setCancelable(true);

        info_builder.show();
    }


    private void rateAppIfNeedAndExit()
    {
        // The stored flag is read on every back press, so a rating saved on an earlier run still
        // counts.
        boolean applicationWasRated = mDatabaseMaster.loadRateApplicationWasDone();

        // Example: not rated and last image reached gives true and shows the dialog; if either
        // condition fails, the activity just finishes.
        boolean isNeedRateApp = (!applicationWasRated && mLatestImageWasReached);

        if (isNeedRateApp)
            rateApplicationDialog();
        else
            finish();
    }

    private void rateApplication()
    {
        // The flag is saved before the launch, so the app counts as rated even when no app handles
        // market URIs and the exception is caught.
        mDatabaseMaster.saveRateApplicationWasDone(true);
        Intent rate_app = new Intent(Intent.ACTION_VIEW);
        // The market scheme points an app store app at this app's own package id.
        rate_app.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
        try
        {
            startActivity(rate_app);
        } catch (ActivityNotFoundException error)
        {
        }
    }
}
