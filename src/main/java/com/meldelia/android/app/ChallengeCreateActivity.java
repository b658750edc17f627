/*
 * Collects a title, description, challenge kind, optional answers and an optional photo for a
 * place, then creates the challenge. onCreate reads the place name, address and ID from the
 * intent, shows them in the header and preselects the photo kind; onItemSelected shows the answer
 * section only for the specific kind. Adding a photo goes from onImageClicked to the choose-photo
 * dialog, then to onClick, then to onActivityResult. Gallery picks and camera shots both pass
 * through the crop activity, whose output lands in TEMP_CHALLENGE_IMAGE_FILE and becomes
 * mChallengeImage. onAddChallengeClicked packs everything into ChallengeAndPostExtras and runs
 * AsyncCreateChallengeTask, whose handleResult reports success, logs an analytics event and
 * finishes with RESULT_OK.
 */
package com.meldelia.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelia.android.models.Challenge;
import com.meldelia.android.resources.ChallengeResource;
import com.meldelia.android.tasks.WeakAsyncProgressDialogTask;
import com.meldelia.android.util.HashMapUtils;
import com.meldelia.android.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang.StringUtils;

/**
 * Challenge creation workflow.
 *
 */
public final class ChallengeCreateActivity extends
        AnalyticsRotatingBackgroundActivity implements DialogInterface.OnClickListener,
        AdapterView.OnItemSelectedListener {
    /**
     * Container encapsulating the information required to create a challenge
     * and post.
     *
     */
    protected static class ChallengeAndPostExtras {
        /**
         * Holds the raw text of the answers field, which is read even when the answer section is
         * hidden.
         */
        public String answers;
        public Challenge challenge;
        /**
         * Stays null when no photo was cropped, and doApiCall chooses which create overload to
         * call based on this field.
         */
        public File image;
        public long placeId;
    }

    /**
     * Maximum dimensions for the height and width of the photo upload.
     */
    private static final int IMAGE_DIMENSIONS = 1024;

    /**
     * Challenge-type spinner options.
     */
    private static final int KIND_CHOICE_POSITION_PHOTO = 2,
            KIND_CHOICE_POSITION_SPECIFIC = 0;

    /**
     * Request codes for picking, taking and cropping a photo.
     */
    private static final int REQUEST_CROP_PHOTO = 3,
            REQUEST_NEW_PHOTO = 2,
            REQUEST_PICK_PHOTO = 1;

    /**
     * Semantic constants mapping to server-side challenge types.
     */
    private static final String[] KIND_CHOICE_MAPPINGS = new String[] {
            Challenge.KIND_SPECIFIC,
            Challenge.KIND_OPEN,
            Challenge.KIND_PHOTO };

    /**
     * One fixed file on external storage serves as the camera output, the crop output and the
     * upload source, so each new capture or crop overwrites the previous image.
     */
    private static final File TEMP_CHALLENGE_IMAGE_FILE = new File(Environment
            .getExternalStorageDirectory(), "meldelia_challenge_image.jpg");

    /**
     * Dialog IDs.
     */
    protected static final int DIALOG_ID_CHOOSE_PHOTO = 1, DIALOG_ID_SUCCESS = 2;

    protected static final String TAG = ChallengeCreateActivity.class
            .getName();

    /**
     * Stays null until a crop returns a non-cancelled result, after which it points at
     * TEMP_CHALLENGE_IMAGE_FILE.
     */
    private File mChallengeImage;

    /**
     * Read from the intent's place_id extra; Bundle.getLong yields 0 if that extra is absent.
     */
    protected long mPlaceId;

    protected ProgressDialog mProgressDialog;

    /**
     * Handles onClick for the "Add Challenge" button.
     *
     * @param view the "Add Challenge" button.
     */
    public void onAddChallengeClicked(final View view) {
        // Use our extras container to hold all the data to pass to our async
        // task.
        final ChallengeAndPostExtras extras = new ChallengeAndPostExtras();
        extras.placeId = mPlaceId;
        // When no photo was chosen, extras.image is left null, which sends doApiCall to the create
        // call without an image.
        if (null != mChallengeImage) {
            extras.image = mChallengeImage;
        }

        final Challenge challenge = new Challenge();
        challenge.title = ((EditText) findViewById(R.id.title)).getText()
                .toString();
        challenge.description = ((EditText) findViewById(R.id.challenge))
                .getText().toString();

        final int kindPos = ((Spinner) findViewById(R.id.kind))
                .getSelectedItemPosition();
        // The spinner position indexes KIND_CHOICE_MAPPINGS directly, so this assumes the spinner
        // lists kinds in the same order: position 0 gives KIND_SPECIFIC, 1 gives KIND_OPEN and 2
        // gives KIND_PHOTO.
        challenge.kind = KIND_CHOICE_MAPPINGS[kindPos];

        extras.challenge = challenge;

        // The answers are sent whatever kind is selected, including when the answer section is
        // hidden.
        extras.answers = ((EditText) findViewById(R.id.answers)).getText()
                .toString();

        new AsyncCreateChallengeTask(this)
                .execute(new ChallengeAndPostExtras[] { extras });
    }

    /**
     * Listens for photo selection clicks from the "Add Image" dialog.
     *
     * @param dialogInterface the alert dialog that called this click handler.
     * @param which the item clicked.
     */
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        // The dialog is dismissed before either the gallery or the camera activity is started.
        dialogInterface.dismiss();

        // Item 0 means "choose existing" and any other item means "take photo", matching the order
        // of the setItems array in onCreateDialog.
        if (which == 0) {
            final Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } else {
            // EXTRA_OUTPUT asks the camera app to write its photo into the temp file, which the
            // REQUEST_NEW_PHOTO branch then reads.
            final Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                    MediaStore.EXTRA_OUTPUT, Uri
                            .fromFile(ChallengeCreateActivity.TEMP_CHALLENGE_IMAGE_FILE));
            startActivityForResult(intent, REQUEST_NEW_PHOTO);
        }
    }

    /**
     * Handles onClick for the "Add Image" button.
     *
     * @param view the "Add Image" button.
     */
    public void onImageClicked(final View view) {
        showDialog(DIALOG_ID_CHOOSE_PHOTO);
    }

    /**
     * Handles the spinner selected state.
     *
     * @param parentView the spinner.
     * @param view the device view.
     * @param position row position of the selected option.
     * @param id identifier of the selected option.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parentView,
            final View view, final int position, final long id) {
        final LinearLayout answerSection = ((LinearLayout) findViewById(R.id.answer_section));

        // This reads the spinner's current position rather than the position argument; in the
        // shown code this spinner is the only view given this listener.
        if (((Spinner) findViewById(R.id.kind)).getSelectedItemPosition() == KIND_CHOICE_POSITION_SPECIFIC) {
            if (answerSection.getVisibility() != View.VISIBLE) {
                answerSection.setVisibility(View.VISIBLE);
                // The layout animation is scheduled only on the change from hidden to visible, so
                // selecting the specific kind again does not replay it.
                answerSection.scheduleLayoutAnimation();
            }
        } else {
            answerSection.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the spinner no-selected state.
     *
     * @param parentView the spinner.
     */
    @Override
    public void onNothingSelected(final AdapterView<?> parentView) {
        final LinearLayout answerSection = ((LinearLayout) findViewById(R.id.answer_section));
        answerSection.setVisibility(View.GONE);
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/places/place/challenges/new";
    }

    @Override
    protected int getBackgroundResourceId() {
        return R.drawable.detailed_grey_bk;
    }

    @Override
    protected int getRootViewId() {
        return R.id.scrollview;
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // when the activity returns RESULT_CANCELED, assume that image editing
        // has been canceled.
        if (Activity.RESULT_CANCELED != resultCode) {
            switch (requestCode) {
                // The crop activity has written its square output into the temp file. This branch
                // decodes it for the preview, relabels the add-image button to "change image" and
                // records the file for upload.
                case REQUEST_CROP_PHOTO: {
                    final ImageView imageView = (ImageView) findViewById(R.id.image);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(BitmapFactory
                            .decodeFile(TEMP_CHALLENGE_IMAGE_FILE
                                    .getAbsolutePath()));

                    ((Button) findViewById(R.id.challenge_create_add_image_button))
                            .setText(R.string.challenge_create_change_image);

                    mChallengeImage = TEMP_CHALLENGE_IMAGE_FILE;
                    break;
                }
                case REQUEST_PICK_PHOTO: {
                    // The gallery returns a content URI in data, and cropping it writes the result
                    // into the temp file.
                    startCropIntent(data.getData(),
                            TEMP_CHALLENGE_IMAGE_FILE);
                    break;
                }
                case REQUEST_NEW_PHOTO: {
                    try {
                        // writeIntentThumbnailIfEmpty is called with the result intent and the
                        // temp file before the file is inserted into the MediaStore. The string
                        // returned by insertImage is parsed as the URI handed to the crop
                        // activity, whose output overwrites the same temp file.
                        ImageUtils.writeIntentThumbnailIfEmpty(data,
                                TEMP_CHALLENGE_IMAGE_FILE);
                        final String storedImagePath = MediaStore.Images.Media
                                .insertImage(getContentResolver(),
                                        TEMP_CHALLENGE_IMAGE_FILE
                                                .getAbsolutePath(),
                                        "", "");
                        startCropIntent(Uri.parse(storedImagePath),
                                TEMP_CHALLENGE_IMAGE_FILE);
                    } catch (final FileNotFoundException e) {
                        // show an error dialog for a failed image retrieval or
                        // generation
                        Log.w(TAG, "Error getting image/thumbnail", e);
                        new AlertDialog.Builder(this).setTitle(
                                R.string.global_error_title_error)
                                .setMessage(R.string.global_error_sd)
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title layout to apply.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.challenge_create);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.challenge_title);

        final Bundle bundle = getIntent().getExtras();
        final String placeName = bundle
                .getString("place_name");
        final String placeAddress = bundle
                .getString("place_address");
        mPlaceId = bundle.getLong("place_id");

        // The address goes through defaultString, so a missing place_address extra is shown as
        // empty text instead of null.
        final View subTitleView = findViewById(R.id.place_subtitle);
        final TextView nameView = (TextView) subTitleView
                .findViewById(R.id.place_name);
        nameView.setText(placeName);
        ((TextView) subTitleView.findViewById(R.id.place_street_address))
                .setText(StringUtils.defaultString(placeAddress));

        // SOFT_INPUT_STATE_UNCHANGED leaves the soft keyboard in whatever state it was already in.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        final Spinner kindSpinner = (Spinner) findViewById(R.id.kind);
        // The photo kind (position 2) is preselected before this activity is registered as the
        // selection listener.
        kindSpinner.setSelection(KIND_CHOICE_POSITION_PHOTO);
        kindSpinner.setOnItemSelectedListener(this);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Any ID other than DIALOG_ID_CHOOSE_PHOTO, including DIALOG_ID_SUCCESS, returns null from
        // this method.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_CHOOSE_PHOTO: {
                final Resources resources = getResources();

                // The item order here fixes the meaning of which in onClick: index 0 picks an
                // existing image and index 1 takes a new photo.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.challenge_create_add_image)
                        .setItems(
                                new String[] {
                                        resources
                                                .getString(R.string.global_choose_existing),
                                        resources
                                                .getString(R.string.global_take_photo) },
                                this).create();
                break;
            }
        }

        return dialog;
    }

    private void startCropIntent(final Uri photoUri, final File outputFile) {
        // Requests a crop at a 1:1 aspect ratio, scaled to 1024 by 1024 pixels, with face
        // detection off, written to outputFile. The result comes back under REQUEST_CROP_PHOTO.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setData(photoUri);
        intent.putExtra("outputX", IMAGE_DIMENSIONS);
        intent.putExtra("outputY", IMAGE_DIMENSIONS);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));

        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    /**
     * Performs challenge creation on a background thread.
     *
     */
    private static class AsyncCreateChallengeTask
            extends
            WeakAsyncProgressDialogTask<ChallengeAndPostExtras, Challenge, ChallengeCreateActivity> {
        public AsyncCreateChallengeTask(
                final ChallengeCreateActivity activity) {
            super(activity, R.string.challenge_create_uploading_challenge);
        }

        @Override
        protected Challenge doApiCall(
                final ChallengeCreateActivity activity,
                final ChallengeAndPostExtras[] params) {
            // Only the first element is used; onAddChallengeClicked always passes a single-element
            // array.
            final ChallengeAndPostExtras extras = params[0];
            final File image = extras.image;
            Challenge challenge;
            // Both create overloads receive this task as their last argument; the only difference
            // is whether the image file is passed.
            if (null != image) {
                challenge = new ChallengeResource(activity).create(
                        extras.challenge, extras.placeId, extras.answers,
                        image, this);

                // A failed upload throws before this line, so the temp file is deleted only once a
                // challenge came back; after a failure it stays for the next try.
                image.delete();
            } else {
                challenge = new ChallengeResource(activity).create(
                        extras.challenge, extras.placeId, extras.answers, this);
            }

            return challenge;
        }

        @Override
        protected void handleResult(final ChallengeCreateActivity activity,
                final Challenge result) {
            Toast.makeText(activity,
                    R.string.challenge_create_success_message,
                    Toast.LENGTH_LONG).show();

            // The event records the kind of the returned challenge, result.kind, not the spinner's
            // local choice.
            activity.mLocalyticsSession.tagEvent("Challenge - Created",
                    HashMapUtils.newMap(
                            "type",
                            result.kind));

            // Setting RESULT_OK lets the launching activity see that a challenge was created
            // before this screen closes.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
