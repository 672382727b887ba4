/*
 * Plays a video from a URL inside a TextureView, with header and footer bars, an overlay of
 * controls, and a slide-in and slide-out animation, then reports the outcome to a server and to
 * the fragment's listener. onCreateView reads the arguments, sets the activity orientation,
 * inflates the layout and arms a one-time slide-in animation. onSurfaceTextureAvailable then wraps
 * the texture in a Surface, starts asynchronous preparation and computes the normal and
 * full-screen geometry. Playback begins only once preparation and the slide-in have both finished
 * and the fragment is not paused. On completion a background request reports the finish, and its
 * reply or an error comes back through the two handlers, which call close(). close() slides the
 * view out, reports a cancel when the video did not complete, and ends in closeAnimComp, which
 * passes a result Intent to the listener.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class NoahVideoFragment extends NoahMovieFragmentBase implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, TextureView.SurfaceTextureListener {
    /**
     * Keys shared with callers: the video id, URL, orientation, notice and title are read from
     * getArguments() in onCreateView, while KEY_VIDEO_ID and KEY_VIDEO_COM_RESULT are written into
     * the result Intent that closeAnimComp hands to the listener.
     */
    public static final String KEY_VIDEO_URL = "video_url";
    public static final String KEY_VIDEO_ID = "video_id";
    public static final String KEY_VIDEO_COM_RESULT = "video_comp_result";
    public static final String KEY_GAME_ORIENTATION = "game_orientation";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_PROMOTION_TEXT = "notice";
    public static final String KEY_TITLE_TEXT = "title";

    /**
     * Bundle keys used only inside this class, to carry the finish response body and error text
     * from the background threads to the handlers.
     */
    private static final String KEY_VIDEO_FINISH_RESULT_JSON = "video_finish";
    private static final String VIDEO_ERR_MESSAGE = "video_err_message";
    /**
     * Milliseconds used by both the slide-in animation in onCreateView and the slide-out animation
     * in close().
     */
    private static final int ANIMATION_DURATION = 500;
    // 動画の向き
    private static final int PORTRAIT = 1;
    /**
     * Compared against mVideoOrientation; any argument value other than LANDSCAPE is laid out by
     * portraitMovieLayout, so the portrait path also takes unknown values.
     */
    private static final int LANDSCAPE = 0;
    /**
     * Ratio between the two sides of the video box: landscape layouts multiply a width by it to
     * get the height (1080 px wide gives 608 px high), while portrait layouts multiply a height by
     * it to get the width.
     */
    private static final float VIDEOASPECT_OFFSET = 0.563F;

    /**
     * Sizes in dp; each is multiplied by DisplayMetrics.density when applied, so at density 3.0
     * the 44 dp header becomes 132 px.
     */
    private static final int LABEL_HEADRR_SIZE = 44;
    private static final int HEADRR_PADDING = 60;
    private static final int UNDER_LABEL_HEIGHT = 40;
    private static final int LABEL_UNDER_SIZE = 60;
    private static final int CLOSE_BUTTON_SIZE = 44;

    /**
     * Read from the "uid" argument and sent with both the cancel and the finish requests.
     */
    private String mUid = null;
    private Configuration mConfig;
    private DisplayMetrics mMetrics;
    private Context mContext;
    private View mView;
    /**
     * Zero until the first layout pass; it then holds that pass's bottom edge and serves both as
     * the "slide-in already started" flag and as the distance the view slides down in close().
     */
    private int mAnimOutButtom = 0;
    private TextureView mVideoTextureView;
    private MediaPlayer mMediaPlayer = null;
    private ProgressBar mProgressBar;
    /**
     * Set only by the finish handler after the server reply parses as JSON; closeAnimComp reads it
     * to decide whether the result says completed, and close() skips the cancel report when it is
     * true.
     */
    private boolean mVideoPlayComp = false;
    /**
     * Set when the player reports prepared; mediaPlayStart, onCompletion, videoStop and the frame
     * sampler all require it.
     */
    private boolean mMediaLoadComp = false;
    /**
     * Set at the end of the slide-in animation; the second gate for mediaPlayStart.
     */
    private boolean mAnimWindowComp = false;
    /**
     * Set at the end of the slide-out animation so onResume can finish a close that arrived while
     * the fragment was paused.
     */
    private boolean mCloseAnimComp = false;
    private ImageView mIcon = null;
    private String mVideoId = "";
    private String mVideoUrl = "";
    private String mPromotionText = "";
    private String mTitleText = "";
    private JSONObject mFinishResultjsonObj = null;
    private ImageButton mSoundIcon = null;
    private ImageButton mScreenIcon = null;
    private ImageButton mCloseButton = null;
    /**
     * isFullScreen is flipped at the end of swapScreen and selects which of the two layouts it
     * applies next.
     */
    private boolean isFullScreen = false;
    /**
     * Makes close() run its body only once, however many paths (close button, error dialog, finish
     * handler) call it.
     */
    private boolean isClose = false;
    /**
     * Last sampled playback position in milliseconds, updated on each texture frame and sent as
     * the play time in the cancel request.
     */
    private int mSeekTime = 0;
    /**
     * Either 0 or 1; it starts at 0, so loadMedia prepares the player with both channels at volume
     * 0 and swapSound toggles from there.
     */
    private float mVolume = 0;
    private RelativeLayout mSurfaceRelativeLayout;
    private int mVideoOrientation = 0;
    /**
     * Right and bottom edge of the fragment view at its first layout; every size and margin
     * computed below is derived from these two values.
     */
    private int mBaseMainScreenWidth;
    private int mBaseMainScreenHeight;
    /**
     * Half the source icon bitmap widths, set when the sound and screen buttons are first created;
     * they stay 0 until then, which screenProgressLayout checks before using them.
     */
    private int mScreenIconSize = 0;
    private int mSoundIconSize = 0;
    /**
     * Set in onStop and read by onSurfaceTextureAvailable to reattach the existing player instead
     * of loading the media again.
     */
    private boolean mIsStopped = false;
    private View mUnderLabelView;
    private boolean mIsPause = false;
    private ProgressBar mLoadProgressBar;
    private RelativeLayout mTopLayout;
    private RelativeLayout mFrameLayout;
    private View mFullScreenBackColorView;

    /**
     * Video box sizes and margins computed once by landscaleMovieLayout or portraitMovieLayout,
     * then reused by createUi and by swapScreen when switching between normal and full-screen.
     */
    private int mFullVideoScreenWidth = 0;
    private int mFullVideoScreenHeight = 0;
    private int mNormalVideoScreenWidth = 0;
    private int mNormalVideoScreenHeight = 0;
    private int mNormalVideoLeftMargin = 0;
    private int mNormalVideoTopMargin = 0;

    /**
     * Wraps the TextureView's SurfaceTexture; a new one is created each time the texture becomes
     * available and is released when the texture is destroyed.
     */
    private Surface mSurface;

    /**
     * Created without a Looper, so it is bound to the thread that constructs the fragment;
     * background threads and the MediaPlayer error callback post here to log the message and show
     * the error dialog, whose OK button closes the fragment.
     */
    private Handler mVideoErrHandler = new Handler() {
        @Override
        public void handleMessage( Message message ) {
            Bundle data = message.getData();
            Logger.e( false, data.getString( VIDEO_ERR_MESSAGE ) );
            videoErrDiaLog();
        }
    };
    /**
     * Receives the finish response body posted by the onCompletion worker; a body that does not
     * parse as JSON still closes, but without marking the video complete, so the result Intent
     * reports false.
     */
    private Handler mVideoFinishHandler = new Handler() {
        @Override
        public void handleMessage( Message message ) {
            Bundle data = message.getData();
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject( data.getString( KEY_VIDEO_FINISH_RESULT_JSON ) );
            } catch ( JSONException e ) {
                // 通知自体に失敗しても終わらせなければならないため、orignalのJSONは送らない
                close();
                return;
            }
            // Both fields are set before close() so that closeAnimComp, run after the slide-out,
            // sees a completed video with a non-null result.
            mVideoPlayComp = true;
            mFinishResultjsonObj = jsonObj;
            close();
        }
    };

    /**
     * Releases the player, empties and drops the video container and releases the Surface; each
     * step is null-checked and nulls its field, so the calls from closeAnimComp and onDestroy can
     * both run without releasing anything twice.
     */
    private void clear() {
        if ( mMediaPlayer != null ) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if ( mSurfaceRelativeLayout != null ) {
            mSurfaceRelativeLayout.removeAllViews();
            mSurfaceRelativeLayout = null;
        }
        if ( mSurface != null ) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Runs when the slide-out ends and again from onResume; while paused it does nothing and
     * leaves mCloseAnimComp set so the resume path retries. A completed video yields an Intent
     * with the id and true, or a null Intent if no JSON result was stored; an incomplete one
     * always yields the id with false.
     */
    private void closeAnimComp() {
        if ( !mIsPause ) {
            clear();
            if ( mVideoPlayComp ) {
                Intent intent = null;
                if ( mFinishResultjsonObj != null ) {
                    intent = new Intent();
                    intent.putExtra( KEY_VIDEO_ID, mVideoId );
                    intent.putExtra( KEY_VIDEO_COM_RESULT, true );
                }
                getListener().requestCloseFragment( fragment(), intent );
            } else {
                Intent intent = new Intent();
                intent.putExtra( KEY_VIDEO_ID, mVideoId );
                intent.putExtra( KEY_VIDEO_COM_RESULT, false );
                getListener().requestCloseFragment( fragment(), intent );
            }
        }
    }

    /**
     * Sizes the header and footer bars around the video box, fills in the title and notice texts,
     * places the video container at its normal margins and lays out the overlay controls. With
     * isPortrate the bars span the full screen width from x 0; otherwise they match the video
     * width and start at the video's left margin.
     */
    private void createUi( final DisplayMetrics metrics, int width, int height, boolean isPortrate ) {
        int leftMargin = mNormalVideoLeftMargin;
        int topMargin = mNormalVideoTopMargin;

        if ( isPortrate ) {
            leftMargin = 0;
        }
        // ヘッダーラベル
        String resourceName = "jp_synotia_sdk_bg_frame_layout";
        // Views are looked up by resource name at runtime, so the hosting package must define
        // these ids; getIdentifier returns 0 when a name is missing.
        int resourceId = getResources().getIdentifier( resourceName, "id", mContext.getPackageName() );
        View headerLayout = mView.findViewById( resourceId );
        ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
        if ( isPortrate ) {
            params.width = mBaseMainScreenWidth;
        } else {
            params.width = width;
        }
        params.height = (int) (LABEL_HEADRR_SIZE * metrics.density);
        headerLayout.setLayoutParams( params );

        // The margin is applied to the params object just set above, placing the header flush with
        // the video's left edge.
        ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();
        paramsx.setMargins( leftMargin, 0, 0, 0 );
        headerLayout.setLayoutParams( paramsx );

        // フッターラベル
        resourceName = "jp_synotia_sdk_bg_frame_layout_under";
        resourceId = getResources().getIdentifier( resourceName, "id", mContext.getPackageName() );
        View footorLayout = mView.findViewById( resourceId );
        ViewGroup.LayoutParams footorParams = footorLayout.getLayoutParams();
        if ( isPortrate ) {
            footorParams.width = mBaseMainScreenWidth;
        } else {
            footorParams.width = width;
        }
        footorParams.height = (int) (LABEL_UNDER_SIZE * metrics.density);
        footorLayout.setLayoutParams( footorParams );

        // フッター位置調整
        ViewGroup.MarginLayoutParams footorParamsx = (ViewGroup.MarginLayoutParams) footorLayout.getLayoutParams();
        // The footer's top edge is the header height plus the video height, so it sits directly
        // under the video; with a 132 px header and a 608 px video it starts at 740 px.
        footorParamsx.setMargins( leftMargin, params.height + height, 0, 0 );
        footorLayout.setLayoutParams( footorParamsx );

        // ヘッダータイトル
        resourceName = "jp_synotia_sdk_text_header";
        resourceId = getResources().getIdentifier( resourceName, "id", mContext.getPackageName() );
        TextView textView = (TextView) mView.findViewById( resourceId );
        textView.setText( mTitleText );

        // フッタープロモーション文言
        resourceName = "jp_synotia_sdk_text_under";
        resourceId = getResources().getIdentifier( resourceName, "id", mContext.getPackageName() );
        TextView promotionTextView = (TextView) mView.findViewById( resourceId );
        promotionTextView.setText( mPromotionText );
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) promotionTextView.getLayoutParams();
        // The right margin is half the gap between screen width and footer width, which is 0 when
        // the footer spans the screen; a 1152 px footer on a 1920 px screen gives 384 px.
        marginParams.setMargins( marginParams.leftMargin, marginParams.topMargin, (mBaseMainScreenWidth - footorParams.width) / 2, marginParams.bottomMargin );
        promotionTextView.setLayoutParams( marginParams );

        // ビデオ表示領域
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams( width, height );
        mSurfaceRelativeLayout.setLayoutParams( lParams );

        ViewGroup.MarginLayoutParams lParamsx = (ViewGroup.MarginLayoutParams) mSurfaceRelativeLayout.getLayoutParams();
        // The container always uses the stored normal left margin, even when isPortrate has moved
        // the bars to x 0.
        lParamsx.setMargins( mNormalVideoLeftMargin, topMargin, 0, 0 );
        mSurfaceRelativeLayout.setLayoutParams( lParamsx );

        // screenLayout creates the overlay views on its first call; the centred play icon is
        // hidden straight after it is placed.
        screenLayout( width, height );
        mIcon.setVisibility( View.INVISIBLE );

        // 音
        mSoundIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                swapSound();
            }
        } );

        mScreenIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                swapScreen();
            }
        } );
    }

    @SuppressWarnings("unused")
    private void debugCompVideoIcon( int width, int height ) {

        final ImageButton compVideo = new ImageButton( mContext );

        compVideo.setBackgroundColor( Color.TRANSPARENT );

        Bitmap image = NoahResourceManager.getInstance( mContext ).getImage( 31 );
        image = BitmapUtil.resizeBitmap( image, BitmapUtil.pixelToDip( mMetrics, image.getWidth() / 2 ), BitmapUtil.pixelToDip( mMetrics, image.getHeight() / 2 ) );
        compVideo.setImageBitmap( image );
        mSurfaceRelativeLayout.addView( compVideo );

        ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) compVideo.getLayoutParams();

        ViewGroup.LayoutParams params = mUnderLabelView.getLayoutParams();
        Bitmap iconBitmap = ((BitmapDrawable) compVideo.getDrawable()).getBitmap();
        paramsx.setMargins( 0, (int) (height - params.height * 0.5 - iconBitmap.getHeight() * 2.5), 0, 0 );
        compVideo.setLayoutParams( paramsx );

        compVideo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                mMediaLoadComp = true;
                onCompletion( mMediaPlayer );
            }
        } );
    }

    /**
     * Maps the display's current rotation to the matching ActivityInfo constant, so requesting it
     * keeps the screen where it is; ROTATION_0 and any other value map to portrait.
     */
    private int getVideoOrientationFromWindow() {
        int or;
        WindowManager windowManager = (WindowManager) mContext.getSystemService( Context.WINDOW_SERVICE );
        switch ( windowManager.getDefaultDisplay().getRotation() ) {
            case Surface.ROTATION_90:
                or = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                or = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                or = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                or = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        return or;
    }

    /**
     * Progress is tracked in milliseconds: the maximum is the media duration and the current value
     * is the last sampled position, so starting again after a pause keeps the bar where it was.
     */
    private void initProgressBarValue() {
        if ( mMediaPlayer != null && mProgressBar != null ) {
            int duration = mMediaPlayer.getDuration();
            mProgressBar.setMax( duration );
            mProgressBar.setProgress( mSeekTime );
        }
    }

    /**
     * Computes the normal and full-screen boxes for a landscape video from the current
     * configuration. Device in portrait: the normal box spans the screen width and the full-screen
     * box takes the screen height as its width, because swapScreen rotates it 90 degrees.
     * Landscape tablet: normal is 60% of the width. Landscape phone: normal height fills the
     * screen minus header and padding. Any other configuration leaves every value at 0.
     */
    private void landscaleMovieLayout( int width, int height ) {
        int baseHeight = 0;
        int baseWidth = 0;
        int suraceViewLeftLoc = 0;
        int surfaceViewTopLoc = 0;
        int fullBaseWidth = 0;
        int fullBaseHeight = 0;

        switch ( mConfig.orientation ) {
            case Configuration.ORIENTATION_PORTRAIT:
                baseWidth = mBaseMainScreenWidth;
                baseHeight = (int) (baseWidth * VIDEOASPECT_OFFSET);
                surfaceViewTopLoc = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
                suraceViewLeftLoc = mBaseMainScreenWidth / 2 - baseWidth / 2;

                fullBaseWidth = mBaseMainScreenHeight;
                fullBaseHeight = (int) (fullBaseWidth * VIDEOASPECT_OFFSET);

                // Pushes the frame containing header, video and footer down by the header padding.
                ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) mFrameLayout.getLayoutParams();
                headerParams.setMargins( 0, (int) (HEADRR_PADDING * mMetrics.density), 0, 0 );
                mFrameLayout.setLayoutParams( headerParams );
                break;
            case Configuration.ORIENTATION_LANDSCAPE:

                if ( NoahUtil.isTabletDevice( mContext ) ) {
                    baseWidth = (int) (mBaseMainScreenWidth * 0.6);
                    baseHeight = (int) (baseWidth * VIDEOASPECT_OFFSET);
                    surfaceViewTopLoc = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
                    suraceViewLeftLoc = mBaseMainScreenWidth / 2 - baseWidth / 2;

                    fullBaseWidth = mBaseMainScreenWidth;
                    fullBaseHeight = (int) (fullBaseWidth * VIDEOASPECT_OFFSET);

                    headerParams = (ViewGroup.MarginLayoutParams) mFrameLayout.getLayoutParams();
                    headerParams.setMargins( 0, (int) (HEADRR_PADDING * mMetrics.density), 0, 0 );
                    mFrameLayout.setLayoutParams( headerParams );
                } else {
                    // Height-driven phone case: on a 2340 x 1080 screen at density 3.0, the height
                    // is 1080 - 104 * 3 = 768, the width 768 * 1.778 = 1365, and the left margin
                    // 1170 - 682 = 488.
                    baseHeight = (int) (mBaseMainScreenHeight - (HEADRR_PADDING + LABEL_HEADRR_SIZE) * mMetrics.density);
                    baseWidth = (int) (baseHeight * 1.778);
                    surfaceViewTopLoc = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
                    suraceViewLeftLoc = mBaseMainScreenWidth / 2 - baseWidth / 2;

                    fullBaseWidth = mBaseMainScreenWidth;
                    fullBaseHeight = (int) (fullBaseWidth * VIDEOASPECT_OFFSET);
                }
                break;
            default:
                break;
        }
        // Stored so swapScreen can switch between both boxes without recomputing them.
        mFullVideoScreenWidth = fullBaseWidth;
        mFullVideoScreenHeight = fullBaseHeight;
        mNormalVideoScreenWidth = baseWidth;
        mNormalVideoScreenHeight = baseHeight;
        mNormalVideoLeftMargin = suraceViewLeftLoc;
        mNormalVideoTopMargin = surfaceViewTopLoc;
        createUi( mMetrics, baseWidth, baseHeight, false );
    }

    /**
     * Shows the loading spinner, reuses or creates the player, resets it to the idle state so a
     * data source can be set again, attaches the current Surface, registers callbacks and prepares
     * asynchronously. Preparation is reported to an anonymous listener rather than to this
     * fragment's onPrepared. An IOException from setting the data source is routed to the error
     * handler and ends in the error dialog.
     */
    private void loadMedia() {

        try {
            if ( mLoadProgressBar != null ) {
                mLoadProgressBar.setVisibility( View.VISIBLE );
            }

            if ( mMediaPlayer == null ) {
                mMediaPlayer = new MediaPlayer();
            }
            // The player built in onCreateView may already hold a source, and setDataSource is
            // accepted only in the idle state that reset() restores.
            mMediaPlayer.reset();
            mMediaPlayer.setSurface( mSurface );
            mMediaPlayer.setLooping( false );
            mMediaPlayer.setDataSource( mVideoUrl );
            mMediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared( MediaPlayer mp ) {
                    mMediaLoadComp = true;
                    mediaPlayStart();
                }
            } );
            mMediaPlayer.setOnCompletionListener( this );
            mMediaPlayer.setOnErrorListener( this );
            mMediaPlayer.setOnVideoSizeChangedListener( this );
            mMediaPlayer.setScreenOnWhilePlaying( true );
            mMediaPlayer.setOnInfoListener( this );
            mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
            // Applies the stored volume, 0 until the sound button is used, so playback starts
            // silent.
            mMediaPlayer.setVolume( mVolume, mVolume );
            mMediaPlayer.prepareAsync();
        } catch ( IOException e ) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString( VIDEO_ERR_MESSAGE, e.getMessage() );
            msg.setData( data );
            mVideoErrHandler.sendMessage( msg );
        }
    }

    /**
     * Starts playback only when the media is prepared, the slide-in has finished and the fragment
     * is not paused; the prepare callback and the slide-in end both call this, so whichever of the
     * two finishes last actually starts the video. A tap on the video also calls it to resume.
     */
    private void mediaPlayStart() {

        if ( mMediaLoadComp && mAnimWindowComp && !mIsPause ) {
            if ( mMediaPlayer != null ) {
                mMediaPlayer.start();
                initProgressBarValue();

                if ( mLoadProgressBar != null ) {
                    mLoadProgressBar.setVisibility( View.INVISIBLE );
                }
                if ( mIcon != null ) {
                    mIcon.setVisibility( View.INVISIBLE );
                }
            }
        }
    }

    /**
     * Computes the boxes for a portrait video; both configurations use the same formulas. The
     * normal height is the screen height minus header and padding, its width that height times the
     * ratio, centred horizontally; the full-screen box takes the whole screen height. On a 1600 x
     * 2560 screen at density 2.0: height 2560 - 208 = 2352, width 1324, left margin 800 - 662 =
     * 138.
     */
    private void portraitMovieLayout( int width, int height ) {
        int suraceViewLeftLoc = 0;
        int surfaceViewTopLoc = 0;
        int baseHeight = 0;
        int baseWidth = 0;
        int fullBaseWidth = 0;
        int fullBaseHeight = 0;
        // Only the portrait video path paints the top-level layout black.
        mTopLayout.setBackgroundColor( Color.BLACK );

        switch ( mConfig.orientation ) {
            case Configuration.ORIENTATION_LANDSCAPE:
                baseHeight = (int) (mBaseMainScreenHeight - (HEADRR_PADDING + LABEL_HEADRR_SIZE) * mMetrics.density);
                baseWidth = (int) (baseHeight * VIDEOASPECT_OFFSET);
                surfaceViewTopLoc = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
                suraceViewLeftLoc = mBaseMainScreenWidth / 2 - baseWidth / 2;

                fullBaseWidth = (int) (mBaseMainScreenHeight * VIDEOASPECT_OFFSET);
                fullBaseHeight = mBaseMainScreenHeight;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                baseHeight = (int) (mBaseMainScreenHeight - (HEADRR_PADDING + LABEL_HEADRR_SIZE) * mMetrics.density);
                baseWidth = (int) (baseHeight * VIDEOASPECT_OFFSET);
                surfaceViewTopLoc = (int) (LABEL_HEADRR_SIZE * mMetrics.density);
                suraceViewLeftLoc = mBaseMainScreenWidth / 2 - baseWidth / 2;

                fullBaseWidth = (int) (mBaseMainScreenHeight * VIDEOASPECT_OFFSET);
                fullBaseHeight = mBaseMainScreenHeight;
                break;
            default:
                break;
        }
        mFullVideoScreenWidth = fullBaseWidth;
        mFullVideoScreenHeight = fullBaseHeight;
        mNormalVideoScreenWidth = baseWidth;
        mNormalVideoScreenHeight = baseHeight;
        mNormalVideoLeftMargin = suraceViewLeftLoc;
        mNormalVideoTopMargin = surfaceViewTopLoc;
        createUi( mMetrics, baseWidth, baseHeight, true );
    }

    /**
     * Creates the screen-size button on first call from a halved bitmap and records half the
     * source width; each call then places it 1.5 icon widths from the right end of the bottom bar
     * and centres it vertically in the bar. A 1365 px bar and a 66 px icon give a left margin of
     * 1266.
     */
    private void screenFullScreenIconLayout( int width, int height ) {
        if ( mScreenIcon == null ) {
            mScreenIcon = new ImageButton( mContext );

            mScreenIcon.setBackgroundColor( Color.TRANSPARENT );

            Bitmap iconBitmap = NoahResourceManager.getInstance( mContext ).getImage( 30 );
            mScreenIconSize = iconBitmap.getWidth() / 2;
            iconBitmap = BitmapUtil.resizeBitmap( iconBitmap, BitmapUtil.pixelToDip( mMetrics, mScreenIconSize ), BitmapUtil.pixelToDip( mMetrics, iconBitmap.getHeight() / 2 ) );

            mScreenIcon.setImageBitmap( iconBitmap );
            mSurfaceRelativeLayout.addView( mScreenIcon );
        }
        ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) mScreenIcon.getLayoutParams();

        ViewGroup.LayoutParams params = mUnderLabelView.getLayoutParams();
        // Reads the bitmap currently shown, which swapScreen replaces, so placement follows the
        // current image size.
        Bitmap iconBitmap = ((BitmapDrawable) mScreenIcon.getDrawable()).getBitmap();
        paramsx.setMargins( (int) (params.width - iconBitmap.getWidth() * 1.5), (height - params.height / 2) - (iconBitmap.getHeight() / 2), 0, 0 );
        mScreenIcon.setLayoutParams( paramsx );
    }

    /**
     * Places a 64 dp wide icon, 0.93 as tall, at the centre of the video box. At density 3.0 it is
     * 192 x 178 px, so in a 1365 x 768 box its margins are 586 and 295.
     */
    private void screenIconLayout( int width, int height ) {
        int icoSize = (int) (64 * mMetrics.density);
        int adjestRatio = (int) (icoSize * 0.93);
        if ( mIcon == null ) {
            mIcon = new ImageView( mContext );
            Bitmap iconBitmap = NoahResourceManager.getInstance( mContext ).getImage( 20 );
            iconBitmap = BitmapUtil.resizeBitmap( iconBitmap, icoSize, adjestRatio );
            mIcon.setImageBitmap( iconBitmap );
            mSurfaceRelativeLayout.addView( mIcon );
        }
        ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) mIcon.getLayoutParams();

        paramsx.setMargins( width / 2 - icoSize / 2, (height / 2) - (adjestRatio / 2), 0, 0 );
        mIcon.setLayoutParams( paramsx );
    }

    /**
     * Order matters: the bottom bar comes first because the sound, screen and progress layouts
     * read its params, and the two buttons come before the progress bar because its width depends
     * on the sizes recorded when they are created.
     */
    private void screenLayout( int width, int height ) {
        underLabelProgressLayout( width, height );
        screenIconLayout( width, height );
        screenSoundLayout( width, height );
        screenFullScreenIconLayout( width, height );
        screenProgressLayout( width, height );
        screenloadProgressLayout( width, height );
    }

    /**
     * Sizes and places a 2 px progress bar; its width is 70% of the video width until both button
     * sizes are known, then the width minus 1.5 times their sum scaled by density. With sizes of
     * 30 and 30 at density 3.0 in a 1365 px box: 1365 - 90 * 3 = 1095 px wide, left margin 135.
     */
    private void screenProgressLayout( int width, int height ) {

        int progressWidth = (int) (width * 0.7f);

        if ( mProgressBar == null ) {
            mProgressBar = new ProgressBar( mContext, null, android.R.attr.progressBarStyleHorizontal );
            mSurfaceRelativeLayout.addView( mProgressBar );
        }
        if ( mScreenIconSize != 0 && mSoundIconSize != 0 ) {
            progressWidth = (int) (width - ((mScreenIconSize + mSoundIconSize) + (mScreenIconSize + mSoundIconSize) * 0.5) * mMetrics.density);
        }

        // プロパティを予め設定してから移動しないとレイアウトがずれる
        ViewGroup.LayoutParams prop = mProgressBar.getLayoutParams();
        prop.width = progressWidth;
        prop.height = 2;
        mProgressBar.setLayoutParams( prop );

        // シーク位置調整
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mProgressBar.getLayoutParams();

        ViewGroup.LayoutParams underLabelParams = mUnderLabelView.getLayoutParams();

        // Centres the bar horizontally and puts its top one pixel below the middle of the bottom
        // bar.
        params.setMargins( (width - progressWidth) / 2, (height) - (underLabelParams.height / 2) + 1, 0, 0 );
        mProgressBar.setLayoutParams( params );
    }

    /**
     * Creates the sound button on first call from a halved bitmap and records half the source
     * width; it is pinned to the left edge and centred vertically in the bottom bar.
     */
    private void screenSoundLayout( int width, int height ) {

        if ( mSoundIcon == null ) {
            mSoundIcon = new ImageButton( mContext );

            mSoundIcon.setBackgroundColor( Color.TRANSPARENT );

            Bitmap iconBitmap = NoahResourceManager.getInstance( mContext ).getImage( 31 );

            mSoundIconSize = iconBitmap.getWidth() / 2;
            iconBitmap = BitmapUtil.resizeBitmap( iconBitmap, BitmapUtil.pixelToDip( mMetrics, mSoundIconSize ), BitmapUtil.pixelToDip( mMetrics, iconBitmap.getHeight() / 2 ) );

            mSoundIcon.setImageBitmap( iconBitmap );
            mSurfaceRelativeLayout.addView( mSoundIcon );
        }
        ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) mSoundIcon.getLayoutParams();

        ViewGroup.LayoutParams params = mUnderLabelView.getLayoutParams();
        Bitmap iconBitmap = ((BitmapDrawable) mSoundIcon.getDrawable()).getBitmap();
        paramsx.setMargins( 0, (height) - (params.height / 2) - (iconBitmap.getHeight() / 2), 0, 0 );
        mSoundIcon.setLayoutParams( paramsx );
    }

    /**
     * The spinner is placed 70 px up and left of the box centre; this offset is in raw pixels and
     * is not scaled by density.
     */
    private void screenloadProgressLayout( int width, int height ) {
        if ( mLoadProgressBar == null ) {
            mLoadProgressBar = new ProgressBar( mContext, null, android.R.attr.progressBarStyleInverse );
            mSurfaceRelativeLayout.addView( mLoadProgressBar );
        }
        int marginPoint = 70;
        // 中央に配置
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLoadProgressBar.getLayoutParams();

        params.setMargins( width / 2 - marginPoint, height / 2 - marginPoint, 0, 0 );
        mLoadProgressBar.setLayoutParams( params );
    }

    // ゲーム側の向き指定をActivityの向きに変換して設定する
    @SuppressLint("InlinedApi")
    private void setOrientation( int requestedOrientation ) {

        // Values 0 to 3 map to fixed activity orientations, 4 to 6 lock the orientation the
        // display currently has, and any other value follows the current configuration; if that is
        // neither portrait nor landscape, the raw value is passed on unchanged.
        switch ( requestedOrientation ) {
            case 0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 2:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 3:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 4:
                requestedOrientation = getVideoOrientationFromWindow();
                break;
            case 5:
                requestedOrientation = getVideoOrientationFromWindow();
                break;
            case 6:
                requestedOrientation = getVideoOrientationFromWindow();
                break;
            default:
                switch ( mConfig.orientation ) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    default:
                        break;
                }
                break;
        }
        getActivity().setRequestedOrientation( requestedOrientation );
    }

    /**
     * Switches between the normal and full-screen layouts, and does nothing without a player.
     * Leaving full-screen restores the normal size and margins, the close button, the header
     * padding and zero rotation. Entering it hides the close button and header padding, shows the
     * backing view and sizes the box to the full-screen values. In portrait configuration a
     * landscape video is also rotated 90 degrees, and a portrait video is centred horizontally at
     * the top.
     */
    private void swapScreen() {
        if ( mMediaPlayer != null ) {
            Bitmap iconBitmap = null;

            if ( isFullScreen ) {
                mFullScreenBackColorView.setVisibility( View.INVISIBLE );
                int width = mNormalVideoScreenWidth;
                int height = mNormalVideoScreenHeight;
                iconBitmap = NoahResourceManager.getInstance( mContext ).getImage( 30 );
                mCloseButton.setVisibility( View.VISIBLE );
                // サイズ変更
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width, height );
                mSurfaceRelativeLayout.setLayoutParams( params );
                ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) mSurfaceRelativeLayout.getLayoutParams();
                paramsx.setMargins( mNormalVideoLeftMargin, mNormalVideoTopMargin, 0, 0 );
                mSurfaceRelativeLayout.setLayoutParams( paramsx );
                // レイアウト調整
                screenLayout( width, height );
                // 回転とヘッダー位置の復元
                switch ( mConfig.orientation ) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        if ( NoahUtil.isTabletDevice( mContext ) ) {
                            ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) mFrameLayout.getLayoutParams();
                            headerParams.setMargins( 0, (int) (HEADRR_PADDING * mMetrics.density), 0, 0 );
                            mFrameLayout.setLayoutParams( headerParams );
                        }
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        // 回転
                        // ランドスケープ動画時のみtopマージン
                        mSurfaceRelativeLayout.setRotation( 0 );
                        if ( mVideoOrientation == LANDSCAPE ) {
                            ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) mFrameLayout.getLayoutParams();
                            headerParams.setMargins( 0, (int) (HEADRR_PADDING * mMetrics.density), 0, 0 );
                            mFrameLayout.setLayoutParams( headerParams );
                        }
                        break;
                }
            } else {
                mFullScreenBackColorView.setVisibility( View.VISIBLE );
                int width = mFullVideoScreenWidth;
                int height = mFullVideoScreenHeight;
                iconBitmap = NoahResourceManager.getInstance( mContext ).getImage( 29 );
                mCloseButton.setVisibility( View.INVISIBLE );
                switch ( mConfig.orientation ) {
                    case Configuration.ORIENTATION_LANDSCAPE: {
                        ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) mFrameLayout.getLayoutParams();
                        headerParams.setMargins( 0, 0, 0, 0 );
                        mFrameLayout.setLayoutParams( headerParams );

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width, height );
                        mSurfaceRelativeLayout.setLayoutParams( params );
                        // 画面中央に配置
                        ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) mSurfaceRelativeLayout.getLayoutParams();
                        // Centres the full-screen box on both axes of the screen.
                        paramsx.setMargins( (mBaseMainScreenWidth) / 2 - (width / 2), (mBaseMainScreenHeight) / 2 - (height / 2), 0, 0 );
                        mSurfaceRelativeLayout.setLayoutParams( paramsx );
                        screenLayout( width, height );
                        break;
                    }
                    case Configuration.ORIENTATION_PORTRAIT: {
                        if ( mVideoOrientation == LANDSCAPE ) {
                            ViewGroup.MarginLayoutParams headerParams = (ViewGroup.MarginLayoutParams) mFrameLayout.getLayoutParams();
                            headerParams.setMargins( 0, 0, 0, 0 );
                            mFrameLayout.setLayoutParams( headerParams );
                            // サイズ変更
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width, height );
                            mSurfaceRelativeLayout.setLayoutParams( params );
                            screenLayout( width, height );
                            // 回転後に画面中央に来る位置へ移動
                            ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) mSurfaceRelativeLayout.getLayoutParams();
                            // setRotation turns the view about its centre, so the margins put that
                            // centre at the screen centre. On a 1080 x 2340 screen the box is 2340
                            // x 1317: left -1170 + 658 - 118.5 truncates to -630, top 1170 - 658 =
                            // 512, giving a centre at 540, 1170.
                            paramsx.setMargins( (int) (-(width / 2) + height / 2 + (mBaseMainScreenWidth - height) * 0.5), width / 2 - height / 2, 0, 0 );
                            // right移動
                            paramsx.rightMargin = width * 2;
                            mSurfaceRelativeLayout.setLayoutParams( paramsx );
                            // 回転
                            mSurfaceRelativeLayout.setRotation( 90 );
                            break;
                        } else {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( width, height );
                            mSurfaceRelativeLayout.setLayoutParams( params );
                            ViewGroup.MarginLayoutParams paramsx = (ViewGroup.MarginLayoutParams) mSurfaceRelativeLayout.getLayoutParams();
                            paramsx.setMargins( (mBaseMainScreenWidth) / 2 - (width / 2), 0, 0, 0 );
                            mSurfaceRelativeLayout.setLayoutParams( paramsx );
                            screenLayout( width, height );
                        }
                        break;
                    }
                }
            }
            // Shows the other button image, halved the same way as at creation; the flag is
            // flipped only after the new layout has been applied.
            mScreenIcon.setImageBitmap( BitmapUtil.resizeBitmap( iconBitmap, BitmapUtil.pixelToDip( mMetrics, iconBitmap.getWidth() / 2 ), BitmapUtil.pixelToDip( mMetrics, iconBitmap.getHeight() / 2 ) ) );
            isFullScreen = !isFullScreen;
        }

    }

    /**
     * Toggles the volume between 0 and 1, swaps the button image to match and applies the same
     * value to both channels; nothing happens until the player and the button exist.
     */
    private void swapSound() {
        if ( mMediaPlayer != null && mSoundIcon != null ) {
            Bitmap iconBitmap = null;
            if ( mVolume == 0 ) {
                mVolume = 1;
                iconBitmap = NoahResourceManager.getInstance( mContext ).getImage( 32 );
            } else {
                mVolume = 0;
                iconBitmap = NoahResourceManager.getInstance( mContext ).getImage( 31 );
            }
            mSoundIcon.setImageBitmap( BitmapUtil.resizeBitmap( iconBitmap, BitmapUtil.pixelToDip( mMetrics, iconBitmap.getWidth() / 2 ), BitmapUtil.pixelToDip( mMetrics, iconBitmap.getHeight() / 2 ) ) );
            mMediaPlayer.setVolume( mVolume, mVolume );
        }
    }

    /**
     * Creates on first call a semi-transparent grey bar (alpha 127) across the bottom of the video
     * box, 40 dp high. At density 3.0 it is 120 px, so in a 768 px box its top is 648.
     */
    private void underLabelProgressLayout( int width, int height ) {
        if ( mUnderLabelView == null ) {
            mUnderLabelView = new View( mContext );
            mUnderLabelView.setBackgroundColor( Color.argb( 127, 171, 171, 171 ) );
            mSurfaceRelativeLayout.addView( mUnderLabelView );
        }

        int menuHeight = (int) (UNDER_LABEL_HEIGHT * mMetrics.density);
        // サイズを設定してから位置を調整する

        ViewGroup.LayoutParams prop = mUnderLabelView.getLayoutParams();
        prop.width = width;
        prop.height = menuHeight;
        mUnderLabelView.setLayoutParams( prop );

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mUnderLabelView.getLayoutParams();
        params.setMargins( 0, height - menuHeight, 0, 0 );
        mUnderLabelView.setLayoutParams( params );
    }

    /**
     * 動画再生エラーダイアログ
     */
    private void videoErrDiaLog() {

        // Title, message and button text are string resource ids resolved by name and passed to
        // the builder; the dialog uses mContext, so it relies on the fragment still being
        // attached.
        int title = getResources().getIdentifier( "jp_synotia_sdk_video_err_title", "string", mContext.getPackageName() );
        int messages = getResources().getIdentifier( "jp_synotia_sdk_video_err_message", "string", mContext.getPackageName() );
        int okButtton = getResources().getIdentifier( "jp_synotia_sdk_video_err_ok_button", "string", mContext.getPackageName() );

        new AlertDialog.Builder( mContext ).setTitle( title ).setMessage( messages ).setPositiveButton( okButtton, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                close();
            }
        } ).show();
    }

    /**
     * Pauses only when the media is prepared and actually playing, but always shows the centred
     * play icon; it leaves mIsPause untouched, so a tap can start playback again.
     */
    private void videoStop() {
        if ( mMediaLoadComp ) {
            if ( mMediaPlayer != null ) {
                if ( mMediaPlayer.isPlaying() ) {
                    mMediaPlayer.pause();
                }

            }
        }
        if ( mIcon != null ) {
            mIcon.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Runs once. Unless the video completed, it reports a cancel in the background with the last
     * position and the duration. It then slides the view down by the first layout's height and
     * releases the player at once, while the animation is still running; the animation end leads
     * to closeAnimComp.
     */
    public void close() {
        if ( !isClose ) {
            isClose = true;
            TranslateAnimation animationDown = new TranslateAnimation( 0, 0, 0, mAnimOutButtom );
            if ( !mVideoPlayComp ) {
                final Context context = mContext;
                // Values are copied into locals first because the player is released a few lines
                // below and the fields may change before the worker runs; the duration is read
                // while the player still exists.
                final int seektime = mSeekTime;
                int videoduration = 0;
                if ( mMediaPlayer != null ) {
                    videoduration = mMediaPlayer.getDuration();
                }
                final String videoid = mVideoId;
                final String uid = mUid;
                final int duration = videoduration;

                NoahThreadManager.getThreadPool().submit( new Runnable() {
                    @Override
                    public void run() {
                        HttpURLConnection connection = null;
                        try {
                            NoahNetwork nw = NoahNetwork.getInstance( context );
                            String playtime = String.valueOf( seektime );
                            String videoduration = String.valueOf( duration );
                            connection = nw.getVideoCancel( Noah.getGameUserId(), videoid, playtime, videoduration, uid );
                            // Failures of the cancel request do not stop the close, which
                            // continues on the main thread regardless.
                            if ( connection == null ) {
                                return;
                            }
                        } catch ( InvalidKeyException e ) {
                        } catch ( NoSuchAlgorithmException e ) {
                        } catch ( IOException e ) {
                        } finally {
                            if ( connection != null ) {
                                connection.disconnect();
                            }
                        }
                    }
                } );
            }

            animationDown.setAnimationListener( new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd( Animation animation ) {
                    mCloseAnimComp = true;
                    closeAnimComp();
                }

                @Override
                public void onAnimationRepeat( Animation animation ) {
                }

                @Override
                public void onAnimationStart( Animation animation ) {
                }
            } );
            animationDown.setStartOffset( 0 );
            animationDown.setDuration( ANIMATION_DURATION );
            animationDown.setInterpolator( new DecelerateInterpolator() );
            mView.startAnimation( animationDown );
            // Released here so that sound stops before the animation ends; clear() later finds the
            // field already null.
            if ( mMediaPlayer != null ) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        // Stores the activity as the context only on API 22 and below; the Context overload below
        // stores it on every call.
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            mContext = activity;
        }
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        mContext = context;
    }

    @Override
    public void onBufferingUpdate( MediaPlayer mp, int percent ) {
    }

    @Override
    public void onCompletion( MediaPlayer mp ) {
        // Acts only when the media was prepared, the player still exists and the position is past
        // 0, so a completion without any playback is ignored. The worker sends the finish request;
        // an HTTP 200 body goes to the finish handler, while any other status or an exception goes
        // to the error handler with the message.
        if ( mMediaLoadComp && mMediaPlayer != null && mMediaPlayer.getCurrentPosition() > 0 ) {
            setSurfaceViewBackColor();
            // Locals are captured so the worker never reads fragment fields from its own thread.
            final Context context = mContext;
            final Handler finishHandler = mVideoFinishHandler;
            final Handler errHandler = mVideoErrHandler;
            final String videoid = mVideoId;
            final String uid = mUid;
            NoahThreadManager.getThreadPool().submit( new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    HttpURLConnection connection = null;
                    InputStream is = null;
                    try {
                        NoahNetwork nw = NoahNetwork.getInstance( context );
                        connection = nw.getVideoFinish( Noah.getGameUserId(), videoid, uid );
                        if ( connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                            is = connection.getInputStream();
                            String body = FileIO.streamToString( is );
                            Logger.v( false, "HTTP BODY:" + body );
                            data.putString( KEY_VIDEO_FINISH_RESULT_JSON, body );
                            msg.setData( data );
                            finishHandler.sendMessage( msg );
                        } else {
                            Logger.e( false, "HTTP REQUEST FAILED: " + connection.getResponseCode() );
                            data.putString( VIDEO_ERR_MESSAGE, "" );
                            msg.setData( data );
                            errHandler.sendMessage( msg );
                        }
                    } catch ( InvalidKeyException e ) {
                        data.putString( VIDEO_ERR_MESSAGE, e.getMessage() );
                        msg.setData( data );
                        errHandler.sendMessage( msg );
                    } catch ( NoSuchAlgorithmException e ) {
                        data.putString( VIDEO_ERR_MESSAGE, e.getMessage() );
                        msg.setData( data );
                        errHandler.sendMessage( msg );
                    } catch ( IOException e ) {
                        data.putString( VIDEO_ERR_MESSAGE, e.getMessage() );
                        msg.setData( data );
                        errHandler.sendMessage( msg );
                    } finally {
                        if ( is != null ) {
                            try {
                                is.close();
                            } catch ( IOException e ) {
                            }
                        }
                        if ( connection != null ) {
                            connection.disconnect();
                        }
                    }
                }
            } );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Reads the arguments, chooses the activity orientation, inflates the layout and finds its
        // views, arms the one-time slide-in, sets up the close button and adds a TextureView whose
        // surface callbacks drive loading.
        Resources resource = getResources();
        mVideoId = getArguments().getString( KEY_VIDEO_ID );
        mVideoUrl = getArguments().getString( KEY_VIDEO_URL );
        mPromotionText = getArguments().getString( KEY_PROMOTION_TEXT );
        mTitleText = getArguments().getString( KEY_TITLE_TEXT );
        mUid = getArguments().getString( "uid" );
        mVideoOrientation = getArguments().getInt( KEY_ORIENTATION );
        mConfig = resource.getConfiguration();
        // ポートレート動画指定で画面が横向きの場合は一度ポートレートにする
        if ( mVideoOrientation == PORTRAIT && mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        } else {
            setOrientation( getArguments().getInt( KEY_GAME_ORIENTATION ) );
        }
        // mContext must already be set by onAttach, since every resource lookup below uses its
        // package name.
        View view = inflater.inflate( getResources().getIdentifier( "jp_synotia_sdk_fragment_video", "layout", mContext.getPackageName() ), container, false );
        mMetrics = resource.getDisplayMetrics();
        mTopLayout = (RelativeLayout) view.findViewById( getResources().getIdentifier( "jp_synotia_sdk_video_layout", "id", mContext.getPackageName() ) );
        mFrameLayout = (RelativeLayout) view.findViewById( getResources().getIdentifier( "jp_synotia_sdk_video_view_layout", "id", mContext.getPackageName() ) );
        mFullScreenBackColorView = view.findViewById( getResources().getIdentifier( "jp_synotia_sdk_video_fullscreen_backcolor_layout", "id", mContext.getPackageName() ) );

        // レイアウト完了時
        view.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom ) {
                // 初回のレイアウト時のみ表示アニメーションを行う
                if ( mAnimOutButtom == 0 ) {
                    // The screen size is captured here, before any layout computation, because the
                    // layout methods derive everything from these two values.
                    mBaseMainScreenWidth = right;
                    mBaseMainScreenHeight = bottom;
                    // Slides in from one view-height below; fillAfter keeps the final position,
                    // and storing bottom disarms the listener. A first layout with bottom 0 leaves
                    // it armed for the next one.
                    TranslateAnimation animationUp = new TranslateAnimation( 0, 0, bottom, 0 );
                    animationUp.setAnimationListener( new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd( Animation animation ) {
                            // Reveals the video container and tries to start playback, which
                            // succeeds only if preparation has also finished.
                            mAnimWindowComp = true;
                            mSurfaceRelativeLayout.setVisibility( View.VISIBLE );
                            mediaPlayStart();
                        }

                        @Override
                        public void onAnimationRepeat( Animation animation ) {
                        }

                        @Override
                        public void onAnimationStart( Animation animation ) {
                        }

                    } );
                    animationUp.setStartOffset( 0 );
                    animationUp.setDuration( ANIMATION_DURATION );
                    animationUp.setInterpolator( new DecelerateInterpolator() );
                    animationUp.setFillAfter( true );
                    v.startAnimation( animationUp );
                    mAnimOutButtom = bottom;
                }
            }
        } );

        mCloseButton = (ImageButton) view.findViewById( getResources().getIdentifier( "jp_synotia_sdk_close_button", "id", mContext.getPackageName() ) );
        Bitmap closeButtonImage = NoahResourceManager.getInstance( mContext ).getImage( 1 );

        // The close button image is scaled to 44 dp square.
        int buttonWidth = (int) (CLOSE_BUTTON_SIZE * mMetrics.density);
        int buttonHeight = (int) (CLOSE_BUTTON_SIZE * mMetrics.density);
        closeButtonImage = BitmapUtil.resizeBitmap( closeButtonImage, buttonWidth, buttonHeight );
        mCloseButton.setImageBitmap( closeButtonImage );
        mCloseButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Paints the video area black before the slide-out.
                setSurfaceViewBackColor();
                close();
            }
        } );

        mSurfaceRelativeLayout = (RelativeLayout) view.findViewById( getResources().getIdentifier( "jp_synotia_sdk_video_surface_layout", "id", mContext.getPackageName() ) );
        // Created in code and added to the container; this fragment listens for its surface, so
        // loading waits until the texture becomes available.
        mVideoTextureView = new TextureView( mContext );
        mVideoTextureView.setSurfaceTextureListener( this );
        mVideoTextureView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // タップで再生と一時停止を切り替える
                if ( mMediaPlayer != null ) {
                    if ( mMediaPlayer.isPlaying() ) {
                        videoStop();
                    } else {
                        mediaPlayStart();
                    }
                }

            }
        } );
        setSurfaceViewBackColor();
        mSurfaceRelativeLayout.addView( mVideoTextureView );
        mView = view;
        mVideoPlayComp = false;
        // MediaPlayer生成
        mMediaPlayer = new MediaPlayer();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player, container and Surface if closing has not already done so.
        clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach any path that uses mContext for resources or dialogs has no context to work
        // with.
        mContext = null;
    }

    @Override
    public boolean onError( MediaPlayer mp, int what, int extra ) {
        // Passes the what and extra codes to the error handler; returning true marks the error
        // handled, so MediaPlayer does not go on to call the completion listener.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString( VIDEO_ERR_MESSAGE, "what:" + what + " extra:" + extra );
        msg.setData( data );
        mVideoErrHandler.sendMessage( msg );
        return true;
    }

    @Override
    public boolean onInfo( MediaPlayer mp, int what, int extra ) {
        // Returning false leaves every info event unhandled.
        return false;
    }

    @Override
    public void onPause() {
        // Pauses playback and blocks both mediaPlayStart and closeAnimComp until onResume.
        super.onPause();
        videoStop();
        mIsPause = true;
    }

    @Override
    public void onPrepared( MediaPlayer mp ) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the spinner again if the media finished loading while paused.
        if ( mLoadProgressBar != null ) {
            if ( mMediaLoadComp ) {
                mLoadProgressBar.setVisibility( View.INVISIBLE );
            }
        }
        mIsPause = false;
        // If the slide-out finished while paused, the close is completed now; playback itself is
        // not restarted here and needs a tap.
        if ( mCloseAnimComp ) {
            closeAnimComp();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // 再表示時のonSurfaceTextureAvailableで動画を読み込み直さないようにする
        mIsStopped = true;
    }

    @Override
    public void onSurfaceTextureAvailable( SurfaceTexture surface, int width, int height ) {
        // Each availability gets a new Surface. After a stop, with a player and an already
        // computed layout, the player only switches to that new Surface; otherwise the media is
        // loaded and the layout for the video's orientation is computed. Both layout methods take
        // the texture size but measure from the screen size.
        mSurface = new Surface( surface );
        if ( mIsStopped && mMediaPlayer != null && mNormalVideoScreenWidth != 0 ) {
            mMediaPlayer.setSurface( mSurface );
        } else {
            loadMedia();
            if ( mVideoOrientation == LANDSCAPE ) {
                landscaleMovieLayout( width, height );
            } else {
                portraitMovieLayout( width, height );
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed( SurfaceTexture surface ) {
        // Returning true tells the TextureView to release the SurfaceTexture itself; only the
        // Surface wrapper is released here.
        if ( mSurface != null ) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged( SurfaceTexture surface, int width, int height ) {

    }

    @Override
    public void onSurfaceTextureUpdated( SurfaceTexture surface ) {
        // Each new video frame samples the position into mSeekTime and the progress bar, and only
        // after preparation, so a close can report how far playback got.
        if ( mProgressBar != null && mMediaPlayer != null && mMediaLoadComp ) {
            mSeekTime = mMediaPlayer.getCurrentPosition();
            mProgressBar.setProgress( mSeekTime );
        }
    }

    @Override
    public void onVideoSizeChanged( MediaPlayer mp, int width, int height ) {
    }

    /**
     * Used before closing and on completion so the video area shows black instead of the last
     * frame behind the animation.
     */
    void setSurfaceViewBackColor() {
        if ( mVideoTextureView != null ) {
            mVideoTextureView.setBackgroundColor( Color.BLACK );
        }
    }


}
