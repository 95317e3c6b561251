/*
 * Shows a playable list of audio tracks parsed from the component XML, downloads tracks on demand
 * and drives playback through SongServiceManager and SongService inside a sliding-up player panel.
 * onCreate binds views and listeners. setComponentUI then creates the per-instance SQLite tables
 * and runs SetMediaPlayerUi, whose background step reads the saved playback speed and builds the
 * track list with createFolders; its main-thread step builds the adapter and either syncs with a
 * running service or resumes the last played track. Download state lives in static maps and
 * queues, so it outlives a single activity instance, and only one download runs at a time while
 * the others wait in pendingDownloads. initDB has to run before createFolders, because every query
 * uses dbProcessor and MG03_TABLE_NAME.
 */
package com.dradato.components.mediagallery;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.dradato.baselibrary.AsyncTaskExecutor;
import com.dradato.baselibrary.BookShelfTheme;
import com.dradato.baselibrary.ContentData;
import com.dradato.baselibrary.ContentParser;
import com.dradato.baselibrary.DBProcessor;
import com.dradato.baselibrary.EncryptDecryptUtils;
import com.dradato.baselibrary.LayoutHeights;
import com.dradato.baselibrary.PapyrusConst;
import com.dradato.components.mediagallery.service.SongService;
import com.dradato.components.mediagallery.service.SongServiceManager;
import com.dradato.components.mediagallery.util.BitmapPalette;
import com.dradato.components.mediagallery.util.PlayerConstants;
import com.dradato.components.mediagallery.util.UtilFunctions;
import com.dradato.customviews.EqualizerView;
import com.dradato.customviews.PTextView;
import com.dradato.customviews.PlayPauseView;
import com.dradato.customviews.horizontalwheelview.HorizontalWheelView;
import com.dradato.customviews.slidinguppanelhelper.SlidingUpPanelLayout;
import com.dradato.customviews.slidinguppanelhelper.SlidingUpPanelLayout.PanelSlideListener;
import com.dradato.customviews.slidinguppanelhelper.SlidingUpPanelLayout.PanelState;
import com.dradato.customviews.swipeLayoutView.SwipeRevealLayout;
import com.dradato.customviews.swipeLayoutView.ViewBinderHelper;
import com.dradato.glide.GlideLib;
import com.dradato.glide.GlideListener;
import com.dradato.glide.GlideUtils;
import com.dradato.utils.BlurBuilder;
import com.dradato.utils.DisplayUtils;
import com.dradato.utils.DownloadFileListener;
import com.dradato.utils.DownloadHandler;
import com.dradato.utils.Encoder;
import com.dradato.utils.FileUtils;
import com.dradato.utils.GetAnimation;
import com.dradato.utils.LoaderView;
import com.dradato.utils.TextUtils;
import com.dradato.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Audio playlist screen of the media gallery component; the track list is parsed from the component XML.
 */

public class MG03 extends MGBaseActivity implements OnClickListener,
        OnSeekBarChangeListener, GlideListener {
    public static final String ARTIST_NAME = "artistName";
    /**
     * Holds the "SongState" extra from the starting intent when that extra is present; otherwise
     * it stays false.
     */
    boolean isSongPlaying;
    AudioManager manager;


    /**
     * Static, so a later instance of the screen sees the list built by an earlier one.
     * createFolders replaces it with the parser result, and onPostExecute publishes the same list
     * object as PlayerConstants.SONGS_ALBUM_LIST, so changes to a ContentData in either list show
     * in both.
     */
    private static ArrayList<ContentData> contentList = new ArrayList<ContentData>();

    private RecyclerView rlContent;
    private ContentParser contentParser;
    private Bundle extra;

    /**
     * Set to true once the download-all button has been pressed while the network check passes.
     */
    private static boolean allSongsDownloadClicked = false;
    private PTextView txtHeader;
    private ImageView ivBackgroud;
    private ImageView ivHeaderBG;
    private PTextView txtAlbumTitle;

    private FrameLayout flHeaderContent;

    private AudioVideoListAdapter audioAdapter;
    /**
     * Created on the main thread, so the seek-bar runnable it posts always runs on the UI thread.
     */
    private Handler seekBarhandler = new Handler();


    private Button btnDownloadAllAudio;

    /**
     * Static flag that onCreate resets to false for every new instance.
     */
    static boolean shouldExecuteOnResume;
    /**
     * Static listener slot that is declared alongside the download maps below.
     */
    private static DownloadClickListener downloadClickListener = null;
    /**
     * Active download listeners, keyed by the download URL with every "/" replaced by "_"; for
     * example "audio/t1.mp3" becomes "audio_t1.mp3". A non-empty map means a download is running,
     * and initializeDownload queues new requests instead of starting them.
     */
    private static HashMap<String, DownloadClickListener> mapDownloadClickListener = new HashMap<String, DownloadClickListener>();
    /**
     * Tracks in the order their downloads started. The progress updater and
     * DownloadClickListener.removeLoaderView both treat entry 0 as the download currently running.
     */
    private static LinkedList<ContentData> mapDownloadObject = new LinkedList<ContentData>();
    /**
     * UID-to-track map of downloads that wait in pendingDownloads; createFolders uses it to show
     * those rows as started.
     */
    private static HashMap<String, ContentData> mapPendingDownloadObject = new HashMap<String, ContentData>();
    /**
     * FIFO of downloads waiting for the active one to finish; DownloadClickListener.onTaskComplete
     * polls one entry and starts it.
     */
    private static Queue<PendingDownload> pendingDownloads = new LinkedList<PendingDownload>();
    /**
     * Every track found not downloaded, with duplicates by UID removed; the download-all button
     * walks this list, and a completed download removes its entry.
     */
    private static LinkedList<PendingDownload> pendingAllDownloads = new LinkedList<MG03.PendingDownload>();
    /**
     * Maps a track UID to the most recently bound row holder, so download callbacks can reach the
     * row on screen even after recycling.
     */
    public static HashMap<String, AudioVideoListAdapter.HolderView> mapHolderViews = new HashMap<String, AudioVideoListAdapter.HolderView>();
    private ImageView ivheaderShadow;
    private ImageView ivthumbnail;
    public GlideUtils glideUtils;
    private SlidingUpPanelLayout mLayout;

    private RelativeLayout slidepanelchildtwo_topviewone;
    private RelativeLayout slidepanelchildtwo_topviewtwo;
    private ImageView img_bottom_slideone;
    private ImageView img_bottom_slidetwo;
    private ImageView ivSongAlbumArt;
    private ImageView ivSongAlbumArtBG;

    private LinearLayout llBottomLayout;
    private PTextView txtPlaySongName;
    private PTextView txtSongArtistName;
    private PTextView txtPlaySongName_slideTopTwo;
    private PTextView txtSongArtistName_slideTopTwo;

    private PlayPauseView playPauseButton_Panel;
    private PlayPauseView playPauseButton;

    private SeekBar seekBar;
    private PTextView tvProgress;
    private PTextView tvTotalDuration;

    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private ImageButton btnForward;
    private ImageButton btnBackward;

    private PTextView tvBtnSpeed;
    private HorizontalWheelView hwvSpeedControl;

    private Boolean showMedia = false;
    private ImageButton btnBack;
    private ImageView ivMGSettings;
    private RelativeLayout rlTopRippon;

    /**
     * TIMER_PREF is used both as the preferences file name and as the key inside it in
     * setSleepTimer.
     */
    public static String BOOK_TITLE = "", TIMER_PREF = "SleepTime";

    /**
     * Sum in milliseconds of every track's dbDuration, accumulated in createFolders.
     */
    private Long total_tracks_duration = 0L;
    private PTextView txtDuration;
    private PTextView txtTotalTracks;
    private int tracks_count;

    /**
     * These small ints replace the layout ids of the player buttons through setId in init, so that
     * onClick can switch on them.
     */
    private final static int BTN_PLAY_PANEL = 0,
            BTN_PLAY = 3,
            BTN_PREV = 1,
            BTN_MG_SETTINGS = 6,
            BTN_NEXT = 5,
            BTN_SEEKBACKWARD = 2,
            BTN_SEEKFORWARD = 4;

    /**
     * Index of the row last started or shown as current; onItemClicked, setSeekProgress and row
     * binding keep it in step with PlayerConstants.SONG_NUMBER.
     */
    private int currentPosition = 0;
    /**
     * True once the panel last reached the fully expanded state; onPanelSlide reads it while the
     * panel moves to decide which header view to show.
     */
    private boolean isExpand = false;
    public static final String CHAPTER = "chapter";
    private boolean is_audio_player;

    /**
     * Static copy of the album's total duration. onPostExecute uses it when a reload sums to 0,
     * for example when the service was already running and the list was not rebuilt.
     */
    private static long duration = 0;

    private String caption = "";
    private boolean allSongsDownloaded = false;
    List<Integer> arr_total_duration = new ArrayList<Integer>();
    ArrayList<Integer> positionArr = new ArrayList<Integer>();

    /**
     * Set by onItemClicked so the panel expands once playback actually starts; setPlayPauseView
     * and setSeekProgress each consume it once.
     */
    private boolean pullUpSlidingPanel = false;
    private ProgressBar mProgressBar;


    private RelativeLayout.LayoutParams iconParams;
    private LinearLayout linearLayoutLinstview;


    public static final String SONG_TITLE = "songTitle";
    public static final String PROGRESS = "PROGRESS";
    public static final String SONG_PATH = "songPath";
    /**
     * Static table name set by initDB; insertToDb, the status queries and updatePlayBackSpeed all
     * read it.
     */
    public static String MG03_TABLE_NAME;

    private GlideLib glideLib;


    private boolean loadingForFirstTime = true;
    EncryptDecryptUtils edutil = new EncryptDecryptUtils();

    private SongServiceManager songServiceManager;
    private EqualizerView lvEqualizerView;

    /**
     * The loading task, kept so onBackPressed and onDestroy can cancel it.
     */
    private SetMediaPlayerUi setPlayerUIAsync;
    private boolean sampling;
    /**
     * Shared by the adapter's startTimer and stopProgressTimer; at most one timer is kept here,
     * because starting a new one cancels the old one first.
     */
    private Timer timerProgress;
    private DBProcessor dbProcessor;
    DownloadHandler downloadHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are inflated before init looks them up, and super.onCreate runs only after every
        // view, listener and layout size has been set.
        setContentView(R.layout.playlist);
        mContext = this;

        songServiceManager = SongServiceManager.getInstance(getApplicationContext());
        shouldExecuteOnResume = false;
        // "AUDIO_PLAYER" decides in setListViewAnimation whether rows get the entry animation.
        if (getIntent().hasExtra("AUDIO_PLAYER")) {
            is_audio_player = getIntent().getExtras().getBoolean("AUDIO_PLAYER");
        }

        if (getIntent().hasExtra("SongState")) {
            isSongPlaying = getIntent().getExtras().getBoolean("SongState");
        }

        // setComponentUI assigns BOOK_TITLE from headerText again later, so a value read here can
        // be replaced.
        BOOK_TITLE = headerText;


        init();
        initListeners();
        setLayoutParams();

        setListViewAnimation();


        setListeners();

        super.onCreate(savedInstanceState);

    }


    private void init() {
        // Records the current book and this instance as the last opened item before any view work.
        Utils.storelastFFReadDetails(mContext, PapyrusConst.CURRENT_BOOK_ID, PapyrusConst.CURRENT_BOOK_NAME, instanceId, false, "", "");

        // Bundled media resolve under base/bookId/checksum/, and downloaded files under
        // base/bookId/UserData/; with base "/x", id "b1" and checksum "c" these become "/x/b1/c/"
        // and "/x/b1/UserData/".
        PlayerConstants.SDCARDPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/";
        PlayerConstants.SDCARDPathUser = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                + "/UserData/";


        mProgressBar = (ProgressBar) findViewById(R.id.pddialog);
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        linearLayoutLinstview = (LinearLayout) findViewById(R.id.linearLayoutLinstview);
        rlTopRippon = (RelativeLayout) findViewById(R.id.rlTopRippon);
        ivMGSettings = (ImageView) findViewById(R.id.ivMGSettings);
        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        rlContent = (RecyclerView) findViewById(R.id.lvContent);

        rlContent.setVerticalScrollBarEnabled(false);
        rlContent.setBackgroundColor(Color.TRANSPARENT);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rlContent.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        rlContent.addItemDecoration(dividerItemDecoration);

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        ivBackgroud = (ImageView) findViewById(R.id.ivBG);
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
        ivthumbnail = (ImageView) findViewById(R.id.thumbnail);
        flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        ivSongAlbumArt = (ImageView) findViewById(R.id.image_songAlbumbg_mid);
        ivSongAlbumArtBG = (ImageView) findViewById(R.id.image_songAlbumbg);
        img_bottom_slideone = (ImageView) findViewById(R.id.img_bottom_slideone);
        img_bottom_slidetwo = (ImageView) findViewById(R.id.img_bottom_slidetwo);

        slidepanelchildtwo_topviewone = (RelativeLayout) findViewById(R.id.slidepanelchildtwo_topviewone);
        slidepanelchildtwo_topviewtwo = (RelativeLayout) findViewById(R.id.slidepanelchildtwo_topviewtwo);

        llBottomLayout = (LinearLayout) findViewById(R.id.ll_bottomLayout);
        txtPlaySongName = (PTextView) findViewById(R.id.txt_playsongname);
        txtPlaySongName.setSelected(true);
        txtSongArtistName = (PTextView) findViewById(R.id.txt_songartistname);
        txtPlaySongName_slideTopTwo = (PTextView) findViewById(R.id.txt_playesongname_slidetoptwo);
        txtSongArtistName_slideTopTwo = (PTextView) findViewById(R.id.txt_songartistname_slidetoptwo);

        playPauseButton_Panel = (PlayPauseView) findViewById(R.id.bottombar_play);
        playPauseButton = (PlayPauseView) findViewById(R.id.btn_play);

        seekBar = (SeekBar) findViewById(R.id.seekBar_slidepanel);
        tvProgress = (PTextView) findViewById(R.id.tvProgress);
        tvTotalDuration = (PTextView) findViewById(R.id.tvTotalDuration);

        btnNext = (ImageButton) findViewById(R.id.btn_next);
        btnPrevious = (ImageButton) findViewById(R.id.btn_prev);
        btnForward = (ImageButton) findViewById(R.id.btn_seekForward);
        btnBackward = (ImageButton) findViewById(R.id.btn_seekBackward);
        tvBtnSpeed = (PTextView) findViewById(R.id.tv_speed);
        hwvSpeedControl = (HorizontalWheelView) findViewById(R.id.hwvSpeedControl);

        // The speed wheel and its label are hidden on devices older than Android M, so the speed
        // cannot be changed there.
        if (PapyrusConst.DEVICE_API_LEVEL < Build.VERSION_CODES.M) {
            hwvSpeedControl.setVisibility(View.GONE);
            tvBtnSpeed.setVisibility(View.INVISIBLE);
        }

        // The setId calls must happen before initListeners registers this activity as the click
        // listener, because onClick matches these ids.
        ivMGSettings.setId(BTN_MG_SETTINGS);
        playPauseButton.setId(BTN_PLAY);
        playPauseButton_Panel.setId(BTN_PLAY_PANEL);
        btnNext.setId(BTN_NEXT);
        btnPrevious.setId(BTN_PREV);
        btnForward.setId(BTN_SEEKFORWARD);
        btnBackward.setId(BTN_SEEKBACKWARD);

        // The panel stays locked until onPostExecute has built the list.
        mLayout.setTouchEnabled(false);

        // Both play buttons start in the paused state until the service reports playback.
        playPauseButton_Panel.Pause();
        playPauseButton.Pause();

        slidepanelchildtwo_topviewone.setVisibility(View.VISIBLE);
        slidepanelchildtwo_topviewtwo.setVisibility(View.INVISIBLE);
        ivMGSettings.setVisibility(View.GONE);

        btnDownloadAllAudio = (Button) findViewById(R.id.btnDownloadAllAudio);
        txtHeader = (PTextView) findViewById(R.id.txtHeader);
        txtAlbumTitle = (PTextView) findViewById(R.id.album_title);
        txtTotalTracks = (PTextView) findViewById(R.id.tv_tracks);
        txtDuration = (PTextView) findViewById(R.id.tv_total_duration);

        new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);

        extra = new Bundle();
        contentParser = new ContentParser();
        // With no layout heights available, btnHeight stays 0 and the equalizer icon parameters
        // become 0 by 0 pixels.
        int btnHeight = 0;
        if (PapyrusConst.layoutHeights != null) {
            btnHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
        }

        iconParams = new RelativeLayout.LayoutParams(btnHeight, btnHeight);


        btnDownloadAllAudio.setOnClickListener(downLoadAllSongs);

    }


    private void initListeners() {
        // Tapping the collapsed bar expands the player, and tapping the expanded header collapses
        // it.
        slidepanelchildtwo_topviewone.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                mLayout.setPanelState(PanelState.EXPANDED);

            }
        });

        slidepanelchildtwo_topviewtwo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mLayout.setPanelState(PanelState.COLLAPSED);
            }
        });
        mLayout.setPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

                // At offset 0 the panel is collapsed and the mini bar shows; at 1 it is expanded
                // and the full header shows. In between, isExpand tells the direction: coming down
                // from expanded, the mini bar appears as soon as the panel moves; going up from
                // collapsed, the full header appears at once.
                if (slideOffset == 0) {
                    isExpand = false;
                    slidepanelchildtwo_topviewone.setVisibility(View.VISIBLE);
                    slidepanelchildtwo_topviewtwo.setVisibility(View.INVISIBLE);
                } else if (slideOffset > 0 && slideOffset < 1) {
                    if (isExpand) {
                        slidepanelchildtwo_topviewone.setVisibility(View.VISIBLE);
                        slidepanelchildtwo_topviewtwo.setVisibility(View.INVISIBLE);
                    } else {
                        slidepanelchildtwo_topviewone.setVisibility(View.INVISIBLE);
                        slidepanelchildtwo_topviewtwo.setVisibility(View.VISIBLE);
                    }
                } else {
                    isExpand = true;
                    slidepanelchildtwo_topviewone.setVisibility(View.INVISIBLE);
                    slidepanelchildtwo_topviewtwo.setVisibility(View.VISIBLE);

                }

            }

            @Override
            public void onPanelExpanded(View panel) {
                isExpand = true;
            }

            @Override
            public void onPanelCollapsed(View panel) {
                isExpand = false;
            }

            @Override
            public void onPanelAnchored(View panel) {
            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });


        // Every rotation event calls updateSpeed, and calculateSpeed ignores positions between
        // tenth steps.
        hwvSpeedControl.setListener(new HorizontalWheelView.Listener() {
            @Override
            public void onRotationChanged(double radians) {
                updateSpeed();
            }
        });


        seekBar.setOnSeekBarChangeListener(this);

        ivMGSettings.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        playPauseButton_Panel.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnBackward.setOnClickListener(this);
        tvBtnSpeed.setOnClickListener(this);


        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The service manager calls back here to update the track labels, the play state and the
        // seek bar, and to close the screen.
        songServiceManager.setUiUpdateListener(new SongServiceManager.UiUpdateListener() {
            @Override
            public void updateUiData(final ContentData audioData) {
                updateUI(audioData);
            }

            @Override
            public void setPlayPauseState(final boolean isPlaying) {
                setPlayPauseView(isPlaying);
            }

            @Override
            public void setSeekData(int currPos, final int dur) {
                setSeekProgress(currPos, dur);
            }

            @Override
            public void finishActivity() {
                finish();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case BTN_PLAY_PANEL:
            case BTN_PLAY:
                // Both buttons show a loading state until the service reports back through
                // setPlayPauseState or setSeekData.
                playPauseButton.loading(true);
                playPauseButton_Panel.loading(true);

                // A pause clears SONG_PLAYING at once and marks it as manual; a resume restarts
                // from the seek bar position, which may have been dragged while paused.
                if (PlayerConstants.SONG_PLAYING) {
                    {
                        PlayerConstants.SONG_PLAYING = false;
                        SongServiceManager.playPauseEvent(false, true, false, -1);
                        PlayerConstants.MANUALLY_PAUSED = true;
                    }
                } else {
                    SongServiceManager.playPauseEvent(false, false, true, seekBar.getProgress());
                }

                break;

            case BTN_NEXT:
                playPauseButton.loading(true);
                playPauseButton_Panel.loading(true);

                // The position of the outgoing track is saved first, so reopening it later resumes
                // where it stopped.
                if (PlayerConstants.CURRENT_SONG != null) {
                    updateSongProgress(PlayerConstants.CURRENT_SONG.instanceId, PlayerConstants.CURRENT_SONG.UID, seekBar.getProgress());
                }
                seekBar.setProgress(0);
                tvProgress.setText(calculateDuration(0));
                SongServiceManager.playNext();
                break;

            case BTN_PREV:
                playPauseButton.loading(true);
                playPauseButton_Panel.loading(true);

                if (PlayerConstants.CURRENT_SONG != null) {
                    updateSongProgress(PlayerConstants.CURRENT_SONG.instanceId, PlayerConstants.CURRENT_SONG.UID, seekBar.getProgress());
                }
                seekBar.setProgress(0);
                tvProgress.setText(calculateDuration(0));
                SongServiceManager.playPrev();
                break;

            case BTN_MG_SETTINGS:
                // The settings screen receives the instance id under the extra key "instnaceId",
                // spelled as written.
                Intent intent = new Intent(mContext, MGSettingsActivity.class).putExtra("instnaceId", instanceId);
                startActivity(intent);
                break;
            case BTN_SEEKBACKWARD:
                // The direction is passed as the text of the rewind or forward string resource.
                SongServiceManager.forwardBackward(mContext.getResources().getString(R.string.rewind));

                break;
            case BTN_SEEKFORWARD:
                SongServiceManager.forwardBackward(mContext.getResources().getString(R.string.forward));

                break;
            default:
                break;
        }
    }


    public void setSeekProgress(final int currPos, final int max) {
        // Removing the pending tick first keeps only one seek-bar loop alive, because
        // runOnUiThread below starts a new one.
        seekBarhandler.removeCallbacks(runnable);
        // A new max means a new track or a corrected length. The duration in milliseconds is then
        // stored on CURRENT_SONG and written to the table along with the checksum, so CURRENT_SONG
        // must not be null when the max changes.
        if (seekBar.getMax() != max) {
            seekBar.setMax(max);
            if (!PlayerConstants.CURRENT_SONG.duration.equals("" + max)) {
                PlayerConstants.CURRENT_SONG.duration = "" + max;
                PlayerConstants.CURRENT_SONG.dbDuration = "" + max;

                updateSongData(PlayerConstants.CURRENT_SONG, true);
            }
        }
        // The runnable runs once right away and then reschedules itself every second while a song
        // plays.
        seekBar.setProgress(currPos);
        runOnUiThread(runnable);
        if (SongService.isPlaying()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For max 185000 the label reads "3:05". If the buttons still show pause they
                    // switch to play; otherwise the loading state ends, rows refresh and any
                    // pending panel expansion happens.
                    tvTotalDuration.setText(calculateDuration(max));
                    currentPosition = PlayerConstants.SONG_NUMBER;
                    if (!playPauseButton.isPlay()) {
                        setPlayPauseView(true);
                    } else {
                        playPauseButton.loading(false);
                        playPauseButton_Panel.loading(false);
                        notifyDataSetHasChanged();
                        if (pullUpSlidingPanel) {
                            pullUpSlidingPanel = false;
                            if (mLayout.getPanelState() == PanelState.COLLAPSED) {
                                mLayout.setPanelState(PanelState.EXPANDED);
                            }
                        }
                    }


                }
            });
        }

    }

    /**
     * Ticks once a second while playing. A position past the bar's max, which happens when the
     * service already reports a new track, is shown as 0. Pausing stops the loop, and the next
     * setSeekProgress starts it again.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            int currPos = SongService.getCurrPos();
            int max = seekBar.getMax();
            if (currPos > max)
                currPos = 0;

            if (PlayerConstants.SONG_PLAYING) {
                seekBar.setProgress(currPos);
                tvProgress.setText(calculateDuration(currPos));
                tvTotalDuration.setText(calculateDuration(max));
                seekBarhandler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Formats milliseconds as minutes and seconds after truncating to whole seconds: 65999 becomes
     * "1:05", anything under 1000 becomes "0:00", and minutes do not roll into hours, so 3725000
     * becomes "62:05".
     */
    private String calculateDuration(int milliSeconds) {

        long millisToSec = milliSeconds / 1000;

        long minute = millisToSec / 60;
        long seconds = millisToSec % 60;

        if (millisToSec != 0) {
            return String.format("%d:%02d", minute, seconds);
        } else {
            return "0:00";
        }
    }

    /**
     * A speed of exactly 1.0 is stored as 0.99f; onResume, startAudioActivty and onPostExecute map
     * 0.99 back to 1.0 for display. Speeds of 0.2 or less and unchanged speeds are ignored, while
     * the label shows the unmapped value.
     */
    private void updateSpeed() {
        float calculatedSpeed = calculateSpeed((int) hwvSpeedControl.getDegreesAngle());
        float speed = calculatedSpeed;
        if (speed == 1.0f) {
            speed = 0.99f;
        }
        if (speed > 0.2 && speed != PlayerConstants.CURRENT_PLAYBACK_SPEED) {
            playPauseButton.loading(true);
            playPauseButton_Panel.loading(true);

            PlayerConstants.CURRENT_PLAYBACK_SPEED = speed;

            tvBtnSpeed.setText(mContext.getString(R.string.playback_speed) + " " + Float.toString(calculatedSpeed) + "x");
            SongServiceManager.changePlaybackSpeed();
            updatePlayBackSpeed();
        }
    }

    private void updatePlayBackSpeed() {
        try {
            // The speed is written to every row of this instance's table, and setPlaybackSpeed
            // reads it back from the first row.
            String query = "UPDATE " + MG03_TABLE_NAME + " SET PlaybackSpeed=" + PlayerConstants.CURRENT_PLAYBACK_SPEED;
            dbProcessor.executeDBManagement(query);
        } catch (Exception e) {
        }
    }

    /**
     * Maps the wheel angle to tenths: 0 degrees gives 10.0 and so 1.0x, 36 degrees gives 11.0 and
     * so 1.1x, and -180 degrees gives 5.0 and so 0.5x. At 18 degrees the value is 10.5, its first
     * decimal 5 falls in 2..8, and the current speed is kept, so the wheel changes speed only
     * close to a tenth. At 33 degrees the value is about 10.92 and rounds to 1.1x.
     */
    private float calculateSpeed(float degreesAngle) {
        float speed = ((degreesAngle / 360.0f) + 1) * 10;
        int decimalPlace = (int) ((speed - (int) (speed)) * 10);
        boolean isZeroTwo = decimalPlace <= 8 && decimalPlace >= 2;
        if (isZeroTwo) {// only change the speed when the wheel is close to a 0.1 step
            return PlayerConstants.CURRENT_PLAYBACK_SPEED;
        }
        return Math.round(speed) / 10.0f;
    }

    /**
     * Inverse of calculateSpeed, used to put the wheel back where the saved speed lies: 1.5x gives
     * 180 degrees and 1.0x gives 0.
     */
    private double calculateDegreeAngle(float speed) {
        return (speed - 1.0) * 360.0;
    }

    private void initDB(Context mContext) {

        // With no instance id from the base screen, the id stored in the "ma10InstanceId"
        // preferences is used.
        if (instanceId == null || instanceId.equalsIgnoreCase("")) {
            instanceId = getInstanceId(mContext);
        }

        dbProcessor = new DBProcessor(mContext, 1);
        // Dashes are removed from the id, so "ab-cd" gives the table "MG03_abcd".
        MG03_TABLE_NAME = "MG03_" + (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "");
        Utils.Logd("MG03_Table : ", "MG03_Table : " + MG03_TABLE_NAME);
        String CREATE_MG03_TABLE = "CREATE TABLE IF NOT EXISTS '" + MG03_TABLE_NAME
                + "'('Id' TEXT PRIMARY KEY NOT NULL UNIQUE,'Caption' TEXT ,'MediaPath' TEXT,'CheckSum' TEXT,'DownloadStatus' INTEGER,'Duration' TEXT,'AlbumId' TEXT,'PlaybackSpeed' REAL,'IsLastPlayed' INTEGER DEFAULT 0);";
        dbProcessor.executeDBManagement(CREATE_MG03_TABLE);
        // The probe adds the PlaybackSpeed and IsLastPlayed columns when an existing table lacks
        // them. An empty table returns no first row and is not probed.
        Cursor cursor = dbProcessor.executeQuery("SELECT * FROM " + MG03_TABLE_NAME + " LIMIT 1");
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("PlaybackSpeed");
            if (columnIndex < 0) {
                dbProcessor.executeDBManagement("ALTER TABLE " + MG03_TABLE_NAME + " ADD COLUMN PlaybackSpeed REAL null;");
            }
            columnIndex = cursor.getColumnIndex("IsLastPlayed");
            if (columnIndex < 0) {
                dbProcessor.executeDBManagement("ALTER TABLE " + MG03_TABLE_NAME + " ADD COLUMN IsLastPlayed INTEGER DEFAULT 0;");
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Progress table named from the MG03_LAST_PLAYED prefix and the same dash-free id. TrackId
        // is unique, so updateSongProgress's INSERT OR REPLACE keeps one row per track.
        CREATE_MG03_TABLE = "CREATE TABLE IF NOT EXISTS '" + PlayerConstants.MG03_LAST_PLAYED + (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "") + "'('ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,'AlbumId' TEXT NOT NULL,'TrackId' TEXT NOT NULL UNIQUE,'Progress' TEXT)";
        dbProcessor.executeDBManagement(CREATE_MG03_TABLE);
    }

    public static String getBookId(Context context) {
        // All three getters read the "ma10InstanceId" preferences and return an empty string when
        // the key is absent.
        return context.getSharedPreferences("ma10InstanceId", 0).getString("bookId", "");
    }

    public static String getFromStoredBaseDirPref(Context context) {
        return context.getSharedPreferences("ma10InstanceId", 0).getString("baseDirectory", "");
    }

    public String getInstanceId(Context context) {
        return context.getSharedPreferences("ma10InstanceId", 0).getString("instanceId", "");
    }


    /**
     * Resets the cancel flag, empties every static download and track structure, stops the song
     * service if it is running and closes the screen. The download loops call it when
     * PapyrusConst.CANCEL_TRACK_DOWNLOAD is set.
     */
    private void clearData() {
        PapyrusConst.CANCEL_TRACK_DOWNLOAD = false;

        contentList.clear();
        mapDownloadClickListener.clear();
        mapDownloadObject.clear();
        mapPendingDownloadObject.clear();
        pendingDownloads.clear();

        Utils.Logv("Poll_list", "clear");

        PlayerConstants.SONGS_ALBUM_LIST.clear();
        pendingAllDownloads.clear();
        mapHolderViews.clear();

        if (UtilFunctions.isServiceRunning(SongService.class.getName(), mContext)) {
            stopService(new Intent(mContext, SongService.class));
        }
        finish();
    }


    private void setListViewAnimation() {
        // Rows fade in over 250 ms together with a translate animation, each row starting 0.4 of
        // the animation's length after the previous one. The animation is skipped when the screen
        // was opened as the audio player.
        AnimationSet set = new AnimationSet(true);
        final Animation alphaAnimation = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250);
        set.addAnimation(alphaAnimation);
        final Animation animation = GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 250, 1);
        set.addAnimation(animation);
        final LayoutAnimationController controller = new LayoutAnimationController(set, 0.4f);
        set.setInterpolator(new LinearInterpolator());
        if (!is_audio_player) {
            rlContent.setLayoutAnimation(controller);
        }
    }

    @Override
    protected void onResume() {
        Utils.Logv("Mg03Activity", "onResume");
        // The adapter restarts its progress timer and redraws the row of a running download.
        if (audioAdapter != null) {
            audioAdapter.onResume();
        }
        super.onResume();
        // Shows the saved speed, with the 0.99 sentinel shown as 1.0, and turns the wheel to
        // match, so 1.0 puts it at 0 degrees.
        float speed = PlayerConstants.CURRENT_PLAYBACK_SPEED;
        if (speed == 0.99f) {
            speed = 1.0f;
        }
        tvBtnSpeed.setText(mContext.getString(R.string.playback_speed) + " " + speed + "x");
        hwvSpeedControl.setDegreesAngle(calculateDegreeAngle(speed));
    }


    @Override
    protected void onPause() {
        Utils.Logv("Mg03Activity", "onPause");
        // Stops the adapter's progress timer while the screen is not visible.
        if (audioAdapter != null) {
            audioAdapter.onPause();
        }
        super.onPause();
    }


    private void setLayoutParams() {
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        if (PapyrusConst.layoutHeights != null) {
            flHeaderContent.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
            txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
            txtAlbumTitle.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());

        }

        // The top ribbon gets 14 percent of the screen height, so a 2000-pixel screen gives 280
        // pixels.
        int value = height * 14 / 100;
        rlTopRippon.getLayoutParams().height = value;

    }


    private void setListHeight() {

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        // The list area gets 60 percent of the screen height, so a 2000-pixel screen gives 1200
        // pixels.
        int value = height * 60 / 100;
        linearLayoutLinstview.getLayoutParams().height = value;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Text widths are recomputed only when rotation is allowed.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION)
            setMenuTVWidth();

    }

    @SuppressWarnings("deprecation")
    private void renderHeader() {
        flHeaderContent.setBackgroundColor(Color.WHITE);

        if (strAlbumBg != null) {

            String fileName = strAlbumBg;
            String newFileName = strAlbumBg;


            String[] splittedFileName = fileName != null ? fileName.split("\\.") : new String[]{};


            if (PapyrusConst.DEVICE_DISPLAY_TYPE != null) {
                if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("mdpi")) {
                    newFileName = splittedFileName[0] + "@ldpi" + "." + splittedFileName[1];
                } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxhdpi")) {
                    newFileName = splittedFileName[0] + "@xhdpi" + "." + splittedFileName[1];
                } else {
                    newFileName = splittedFileName[0] + "@" + PapyrusConst.DEVICE_DISPLAY_TYPE + "." + splittedFileName[1];
                }

            }
            final String finalPath = PlayerConstants.SDCARDPath + newFileName;
            final File media = new File(finalPath);

            GlideLib glide = new GlideLib(mContext, media, PapyrusConst.SCREEN_WIDTH, null);
            glide.loadImageInto(ivthumbnail, new GlideListener() {

                @Override
                public void onLoadingStarted() {
                }

                @Override
                public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView view) {
                }

                @Override
                public void onLoadingComplete(Bitmap bitmap, int width, int height) {
                    // The loaded header image sets the palette colours and supplies a blurred copy
                    // for both background views.
                    BitmapPalette.getColorsFromBitmap(mContext, bitmap);
                    Bitmap blurredBitmap = BlurBuilder.blur(mContext, bitmap);

                    if (blurredBitmap != null) {
                        if (!blurredBitmap.isRecycled()) {
                            ivBackgroud.setImageBitmap(blurredBitmap);
                            ivSongAlbumArtBG.setImageBitmap(blurredBitmap);

                        }
                    }
                }
            });
        }


    }

    private OnClickListener downLoadAllSongs = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Works only with a network. The first initializeDownload starts a download, and
            // because mapDownloadClickListener is then non-empty, every later track is queued
            // behind it. The loop stops and clears everything if a cancel is flagged. The button
            // is disabled afterwards, even when nothing was pending.
            if (Utils.checkNetworkAndShowToast(mContext, true)) {
                allSongsDownloadClicked = true;
                if (pendingAllDownloads.size() > 0) {
                    int size = pendingAllDownloads.size();
                    for (int i = 0; i < size; i++) {
                        if (PapyrusConst.CANCEL_TRACK_DOWNLOAD) {
                            Utils.Logv("MG03", "for loop");
                            clearData();
                            break;
                        }
                        PendingDownload pendingDownload = pendingAllDownloads.get(i);
                        initializeDownload(pendingDownload.audio, pendingDownload.view);
                        notifyDataSetHasChanged();
                    }
                }
                btnDownloadAllAudio.setEnabled(false);
            }
        }
    };


    private void setDownloadButton() {
        // Row binding later sets this button's visibility again from the table through
        // checkIfAllSongsDownloaded.
        if (allSongsDownloaded) {
            btnDownloadAllAudio.setVisibility(View.GONE);
        } else {
            btnDownloadAllAudio.setVisibility(View.VISIBLE);
        }
    }


    private void setPlayListBackground(ContentData cd) {

        // With no current song, the first album track supplies the artwork.
        if (cd == null && PlayerConstants.SONGS_ALBUM_LIST != null && PlayerConstants.SONGS_ALBUM_LIST.size() > 0) {
            cd = PlayerConstants.SONGS_ALBUM_LIST.get(0);
        }

        if (cd != null) {
            String cdPath = cd.thumbnail;

            if (!android.text.TextUtils.isEmpty(PapyrusConst.DEVICE_DISPLAY_TYPE) && cdPath != null && cdPath.contains(".")) {
                String[] splittedArr = cdPath.split("\\.");
                if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxhdpi")) {
                    cdPath = splittedArr[0] + "_300X300RS@xxhdpi" + "." + splittedArr[1];
                } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xhdpi")) {
                    cdPath = splittedArr[0] + "_300X300RS@xhdpi" + "." + splittedArr[1];
                } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("hdpi")) {
                    cdPath = splittedArr[0] + "_300X300RS@hdpi" + "." + splittedArr[1];
                } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("mdpi")) {
                    cdPath = splittedArr[0] + "_300X300RS@ldpi" + "." + splittedArr[1];
                } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("ldpi")) {
                    cdPath = splittedArr[0] + "_300X300RS@lhdpi" + "." + splittedArr[1];
                } else {
                    cdPath = splittedArr[0] + "_300X300RS@xhdpi" + "." + splittedArr[1];
                }
            }
            final File mediaImg = new File(PlayerConstants.SDCARDPath + cdPath);


            // When the variant file is not on disk, the plain thumbnail is loaded instead; both
            // paths set the palette colours and the blurred backgrounds.
            if (mediaImg.exists()) {
                GlideLib glide1 = new GlideLib(mContext, mediaImg, PapyrusConst.SCREEN_WIDTH, null);
                glide1.loadImageInto(ivSongAlbumArt, new GlideListener() {

                    @Override
                    public void onLoadingStarted() {

                    }

                    @Override
                    public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView view) {
                    }

                    @Override
                    public void onLoadingComplete(Bitmap bitmap, int width, int height) {
                        if (bitmap != null) {
                            BitmapPalette.getColorsFromBitmap(MG03.this.mContext, bitmap);
                            Bitmap blurredBitmap = BlurBuilder.blur(mContext, bitmap);
                            if (!blurredBitmap.isRecycled()) {
                                ivBackgroud.setImageBitmap(blurredBitmap);
                                ivSongAlbumArtBG.setImageBitmap(blurredBitmap);
                            }
                        }
                    }
                });
            } else {


                final File thumbnail = new File(PlayerConstants.SDCARDPath + cd.thumbnail);
                GlideLib glide1 = new GlideLib(mContext, thumbnail, PapyrusConst.SCREEN_WIDTH, null);
                glide1.loadImageInto(ivSongAlbumArt, new GlideListener() {

                    @Override
                    public void onLoadingStarted() {

                    }

                    @Override
                    public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView view) {
                    }

                    @Override
                    public void onLoadingComplete(Bitmap bitmap, int width, int height) {
                        if (bitmap != null) {
                            BitmapPalette.getColorsFromBitmap(MG03.this.mContext, bitmap);
                            Bitmap blurredBitmap = BlurBuilder.blur(mContext, bitmap);
                            ivBackgroud.setImageBitmap(blurredBitmap);
                            ivSongAlbumArtBG.setImageBitmap(blurredBitmap);
                        }
                    }
                });
            }
        }


    }


    public void updateUI(ContentData cd) {
        // A null track falls back to the first album track. dbDuration must hold a whole number of
        // milliseconds, since it is parsed as an int.
        if (mContext != null) {


            if (cd == null) {
                if (PlayerConstants.SONGS_ALBUM_LIST != null && PlayerConstants.SONGS_ALBUM_LIST.size() > 0)
                    cd = PlayerConstants.SONGS_ALBUM_LIST.get(0);
            }

            if (cd != null) {
                seekBar.setProgress(0);
                tvProgress.setText(calculateDuration(0));
                int duration = Integer.parseInt(cd.dbDuration);
                tvTotalDuration.setText(calculateDuration(duration));
                String caption = cd.caption;
                String artistName = cd.artistname;
                txtPlaySongName.setText(caption);
                txtPlaySongName_slideTopTwo.setText(caption);
                txtSongArtistName.setText(artistName);
                txtSongArtistName_slideTopTwo.setText(artistName);
                PlayerConstants.CURRENT_SONG = cd;

                // SONG_NUMBER becomes -1 when the track is not in contentList, because indexOf
                // matches by equals.
                if (contentList != null)
                    PlayerConstants.SONG_NUMBER = contentList.indexOf(cd);
            }
        }
    }


    public void setPlayPauseView(boolean isPlaying) {
        AnimatorListener listener = null;
        // The panel-expand request is consumed here: the listener expands a collapsed panel when
        // the play animation ends.
        if (pullUpSlidingPanel) {
            pullUpSlidingPanel = false;
            listener = playPauseAnimEndListener;
        }
        if (playPauseButton != null) {
            if (isPlaying) {
                playPauseButton.Play(listener);
                playPauseButton_Panel.Play(listener);
                // The global playing flag follows the state the service reports, and the rows
                // refresh so the equalizer moves to the right row.
                PlayerConstants.SONG_PLAYING = true;
            } else {
                playPauseButton.Pause();
                playPauseButton_Panel.Pause();
                PlayerConstants.SONG_PLAYING = false;
            }
        }
        notifyDataSetHasChanged();
    }


    private void renderBackground() {

        DisplayUtils.setCurrentScreenDimension(mContext);
        // Header texts are capped at the screen width minus 150 pixels, so a 1080-pixel screen
        // gives 930.
        int MAX_WIDTH = DisplayUtils.CURRENT_DISPLAY_WIDTH - 150;
        txtHeader.setVisibility(showHeaderText ? View.VISIBLE : View.INVISIBLE);
        TextUtils.setTVValue(txtAlbumTitle, headerText, MAX_WIDTH);
        txtAlbumTitle.setTextColor(Color.WHITE);
        TextUtils.setTVValue(txtHeader, headerText, MAX_WIDTH);
        txtHeader.setTextColor(Color.BLACK);
        if (showHeaderText) {
            TextUtils.setTVValue(txtHeader, headerText, MAX_WIDTH);
            txtHeader.setTextColor(Color.BLACK);

        } else {
            txtHeader.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Runs on the background thread of SetMediaPlayerUi and needs initDB to have run first. It
     * rebuilds contentList from the XML and, for each track, merges the stored row, the files on
     * disk and the live download state into its fields.
     */
    private void createFolders() {
        SharedPreferences preferences = getSharedPreferences(PapyrusConst.CURRENT_BOOK_ID, 0);
        SharedPreferences audioPref = getSharedPreferences(PapyrusConst.CURRENT_BOOK_ID + "_" + instanceId, 0);
        if (componentData != null && componentData.getXmlParser() != null) {
            if (contentList != null) {
                // Clearing also empties SONGS_ALBUM_LIST when it is the same list object from an
                // earlier load.
                contentList.clear();
            }

            contentList = contentParser.parseContent(exp + "/groups",
                    componentData.getXmlParser());

            if (contentList == null || contentList.size() < 1) {

                return;
            }

            createNoMediaFile();
            for (int i = 0; i < contentList.size(); i++) {

                boolean updateExists = false;
                Cursor mainCursor = getSongDataFromDb(contentList.get(i));

                // Each track carries the processor and table name, because updateSongData reads
                // them from the track itself.
                contentList.get(i).dbProcessor = dbProcessor;
                contentList.get(i).tableName = MG03_TABLE_NAME;
                // updateExists is true when the XML checksum differs from the stored one.
                updateExists = checkForUpdate(contentList.get(i), mainCursor);
                contentList.get(i).updateExists = updateExists;
                contentList.get(i).dbDuration = returnDuration(mainCursor);
                contentList.get(i).instanceId = instanceId;
                if (mainCursor != null) {
                    mainCursor.close();
                }

                //if no caption in audio
                if (contentList.get(i).caption == null || contentList.get(i).caption.equalsIgnoreCase("")) {
                    // Tracks without a caption get 1-based names, so the third becomes "Track 3".
                    contentList.get(i).caption = "Track " + (i + 1);
                }

                String duration = "0";

                // When the XML gives no duration, the stored one is used. With a known duration,
                // only the presence of the file is checked, first in the checksum folder and then
                // in UserData, and a missing file is written back as not downloaded.
                if (contentList.get(i).dbDuration != null && contentList.get(i).duration == null) {
                    contentList.get(i).duration = contentList.get(i).dbDuration;
                }

                if (contentList.get(i).duration != null && !contentList.get(i).duration.equalsIgnoreCase("")) {
                    String fileName = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                            + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/"
                            + contentList.get(i).url;
                    final File media = new File(fileName);
                    if (media.exists()) {

                        contentList.get(i).downloaded = 1;
                    } else {
                        if (contentList.get(i).downloadUrl != null && !contentList.get(i).downloadUrl.equalsIgnoreCase("")) {
                            String tempFileName = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                                    + "/UserData/"
                                    + contentList.get(i).url;
                            final File tempMedia = new File(tempFileName);
                            if (tempMedia.exists()) {
                                contentList.get(i).downloaded = 1;
                            } else {
                                contentList.get(i).downloaded = 0;
                                updateSongData(contentList.get(i), false);
                            }
                        } else {
                            contentList.get(i).downloaded = 0;
                            updateSongData(contentList.get(i), false);

                        }
                    }
                    duration = contentList.get(i).duration;
                } else {
                    // With no duration known, it is read from the media file that exists, in
                    // milliseconds. It stays "0" when neither copy is on disk.
                    String fileName = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                            + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/"
                            + contentList.get(i).url;
                    final File media = new File(fileName);
                    if (media.exists()) {
                        String finalPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                                + "/" + PapyrusConst.CURRENT_BOOK_CHECKSUM + "/"
                                + contentList.get(i).url;
                        duration = getDuration(finalPath, contentList.get(i));
                        contentList.get(i).downloaded = 1;
                    } else {
                        if (contentList.get(i).downloadUrl != null && !contentList.get(i).downloadUrl.equalsIgnoreCase("")) {
                            String tempFileName = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                                    + "/UserData/"
                                    + contentList.get(i).url;
                            final File tempMedia = new File(tempFileName);
                            if (tempMedia.exists()) {
                                String finalPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                                        + "/UserData/"
                                        + contentList.get(i).url;
                                duration = getDuration(finalPath, contentList.get(i));
                                contentList.get(i).downloaded = 1;
                            } else {
                                contentList.get(i).downloaded = 0;
                            }
                        } else {
                            contentList.get(i).downloaded = 0;
                        }
                    }
                }

                // create a thumbnail object for blur images
                String[] sampleFile = contentList.get(i).thumbnail.split("/");
                String thumbImage = sampleFile[sampleFile.length - 1];
                String thumbName = "blurrImage_" + thumbImage;
                thumbImage = contentList.get(i).thumbnail.replace(thumbImage, thumbName);
                contentList.get(i).blurred_thumbnail = thumbImage;
                contentList.get(i).artistname = "";

                contentList.get(i).duration = duration;
                if (contentList.get(i).dbDuration == null) {
                    contentList.get(i).dbDuration = duration;
                }

                // Adds this track's milliseconds to the album total shown in onPostExecute.
                total_tracks_duration += Long.parseLong(contentList.get(i).dbDuration);

                // INSERT OR IGNORE writes a row only on first sight, and the stored DownloadStatus
                // read back next overrides the downloaded flag worked out above.
                insertToDb(contentList.get(i));
                Cursor innerCsr = getSongDataFromDb(contentList.get(i));
                if (returnDownloadStatus(innerCsr) == 1) {
                    contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
                    contentList.get(i).downloaded = 1;
                } else {
                    contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
                    contentList.get(i).downloaded = 0;
                }
                // Tracks still not downloaded are listed for the download-all button, without
                // duplicating a UID already listed.
                if (contentList.get(i).downloaded == 0) {
                    removeDuplicates(new PendingDownload(contentList.get(i), null));
                }
                // A live download listener marks the row in progress; a track with no download URL
                // counts as bundled and complete. A queued download overrides both with started.
                if (contentList.get(i).downloadUrl != null) {
                    if (mapDownloadClickListener.containsKey(contentList.get(i).downloadUrl.replace("/", "_"))) {
                        contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_INPROGRESS;
                    }
                } else {
                    contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
                }

                if (mapPendingDownloadObject.containsKey(contentList.get(i).UID)) {
                    contentList.get(i).downloadingStatus = ContentData.DOWNLOAD_STARTED;
                }

                if (contentList.get(i).downloaded == 0) {
                    allSongsDownloaded = false;
                }
                contentList.get(i).bookPath = FileUtils.getSDCardPathWithoutChecksumOf("");
                contentList.get(i).bookId = PapyrusConst.CURRENT_BOOK_ID;
                if (innerCsr != null) {
                    innerCsr.close();
                }

                // Completed tracks are encrypted only when encryption is on and neither the
                // book-wide nor the per-instance preference says it was done. The per-instance
                // flag is set after the loop in every case.
                if (contentList.get(i).downloadingStatus == ContentData.DOWNLOAD_COMPLETED && BookShelfTheme.ENABLE_ENCRYPTION && !audioPref.getBoolean("audioEncrypted", false) && !preferences.getBoolean("audioEncrypted", false)) {
                    edutil.encryptMp3Files(new File(SongServiceManager.getAbsolutePath(contentList.get(i))), PapyrusConst.CURRENT_BOOK_ID);
                }
            }
            audioPref.edit().putBoolean("audioEncrypted", true).apply();

        } else {
            finish();
        }

    }

    private void createNoMediaFile() {
        // The media folder is the path of the first track's url without the file name, so
        // "audio/ch1/t.mp3" gives "audio/ch1/" under the user data folder. A .nomedia file there
        // keeps Android's media scanner from indexing the tracks.
        String url[] = contentList.get(0).url.split("/");
        String path = "";
        for (int i = 0; i < url.length - 1; i++) {
            path += url[i] + "/";
        }

        PlayerConstants.BOOK_MEDIA_DIR = PlayerConstants.SDCARDPathUser + path;
        File mediaDirCheck = new File(PlayerConstants.BOOK_MEDIA_DIR);
        if (mediaDirCheck.exists()) {
            if (mediaDirCheck.isDirectory()) {
                mediaDirCheck = new File(mediaDirCheck, ".nomedia");
                if (!mediaDirCheck.exists()) {
                    try {
                        mediaDirCheck.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the saved position in milliseconds for the track, or 0 when no row exists.
     */
    private int getProgress(String instanceId, String trackId) {
        String query = "SELECT Progress FROM " + PlayerConstants.MG03_LAST_PLAYED +
                (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "") + " WHERE TrackId=" + "\'" + trackId + "\'";
        Cursor cursor = dbProcessor.executeQuery(query);
        int progress = 0;
        if (cursor != null && cursor.moveToFirst()) {
            progress = cursor.getInt(cursor.getColumnIndex("Progress"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return progress;
    }

    /**
     * Finds the track flagged as last played, reads its saved position and starts playing it from
     * there; nothing happens when no row is flagged.
     */
    private void checkIfLastPlayedExists() {
        String query = "SELECT * FROM " + MG03_TABLE_NAME + " WHERE IsLastPlayed = 1;";

        Cursor cursor = dbProcessor.executeQuery(query);
        String trackId = null;
        int progress = 0;
        if (cursor != null && cursor.moveToFirst()) {
            trackId = cursor.getString(cursor.getColumnIndex("Id"));
            if (!android.text.TextUtils.isEmpty(trackId)) {
                query = "SELECT Progress FROM " + PlayerConstants.MG03_LAST_PLAYED +
                        (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "") + " WHERE TrackId = '" + trackId + "';";
                cursor.close();
                cursor = dbProcessor.executeQuery(query);
                if (cursor != null && cursor.moveToFirst()) {
                    progress = cursor.getInt(cursor.getColumnIndex("Progress"));
                }
            }

        }

        if (cursor != null) {
            cursor.close();
        }

        if (trackId != null) {
            startAudioActivty(trackId, progress);
        }
    }

    private void startAudioActivty(String trackId, int progress) {
        int progressPosition = 0;
        int position = 0;
        // The index is found by case-insensitive UID. An unmatched id leaves index 0, and
        // progressPosition is then reused to hold the saved position.
        for (ContentData contentData : PlayerConstants.SONGS_ALBUM_LIST) {
            if (trackId.equalsIgnoreCase(contentData.UID)) {
                progressPosition = position;
                break;
            }
            position++;
        }
        position = progressPosition;
        progressPosition = progress;
        PlayerConstants.SONGS_LIST = PlayerConstants.SONGS_ALBUM_LIST;

        if (mLayout.getPanelState() != PanelState.EXPANDED) {
            mLayout.setPanelState(PanelState.EXPANDED);
        }

        final ContentData cd = PlayerConstants.SONGS_ALBUM_LIST.get(position);
        PlayerConstants.CURRENT_SONG = cd;
        // If that track is already playing, only the panel expands.
        if (PlayerConstants.SONG_NUMBER == position && PlayerConstants.SONG_PLAYING) {
            return;
        }
        PlayerConstants.SONG_NUMBER = position;
        playPauseButton.loading(true);
        playPauseButton_Panel.loading(true);
        SongServiceManager.playPauseEvent(false, false, true, progressPosition);
        float speed = PlayerConstants.CURRENT_PLAYBACK_SPEED;
        if (speed == 0.99f) {
            speed = 1.0f;
        }
        tvBtnSpeed.setText(mContext.getString(R.string.playback_speed) + " " + speed + "x");
        hwvSpeedControl.setDegreesAngle(calculateDegreeAngle(speed));
    }

    /**
     * Matches by case-insensitive UID; for an entry already present, only a missing view is filled
     * in.
     */
    private void removeDuplicates(PendingDownload pendingDownload) {
        Boolean alreadyPresent = false;
        if (pendingAllDownloads != null) {
            for (PendingDownload listedDownload : pendingAllDownloads) {
                if (listedDownload != null && listedDownload.audio != null) {
                    if (listedDownload.audio.UID != null && listedDownload.audio.UID.equalsIgnoreCase(pendingDownload.audio.UID)) {
                        alreadyPresent = true;
                        if (listedDownload.view == null) {
                            listedDownload.view = pendingDownload.view;
                        }
                        break;
                    }
                }
            }
        }
        if (!alreadyPresent) {

            pendingAllDownloads.add(pendingDownload);
        }

    }

    private void insertToDb(ContentData data) {
        // Caption and url are UTF-8 encoded before storing. AlbumId holds the instance id, and
        // PlaybackSpeed starts NULL, which setPlaybackSpeed reads as 0 and turns into 0.99.
        String insertQuery = "Insert or Ignore into " + MG03_TABLE_NAME + " (Id,Caption,MediaPath,CheckSum,DownloadStatus,Duration,AlbumId)  Values ('"
                + data.UID + "','" + Encoder.utf8Encode(data.caption) + "','" + Encoder.utf8Encode(data.url) + "','" + data.checksum + "','" + data.downloaded + "','" + data.duration + "','" + data.instanceId + "')";
        dbProcessor.executeDBManagement(insertQuery);
    }

    private void updateSongData(ContentData cd, boolean withChecksumAndDuration) {
        String query;
        // The short form updates only the download status; the long form also stores the checksum
        // and duration. Nothing is written when the track has no processor attached.
        if (!withChecksumAndDuration) {
            query = "Update " + cd.tableName + " Set DownloadStatus = '" + cd.downloaded + "' Where Id='" + cd.UID + "'";
        } else {
            query = "Update " + cd.tableName + " Set DownloadStatus = '" + cd.downloaded + "',CheckSum = '" + cd.checksum + "',Duration = '" + cd.duration + "' Where Id='" + cd.UID + "'";
        }
        if (cd.dbProcessor != null) cd.dbProcessor.executeDBManagement(query);
    }

    private Cursor getSongDataFromDb(ContentData cd) {
        // Returns a cursor already on its first row, or null when the track has no row; callers
        // close it.
        String query = "Select CheckSum,Duration,DownloadStatus from " + MG03_TABLE_NAME + " Where Id='" + cd.UID + "'";
        Cursor localCursor = dbProcessor.executeQuery(query);
        if (localCursor != null) {
            if (localCursor.moveToFirst()) {
                return localCursor;
            }
        }
        return null;
    }

    /**
     * True only when the table has at least one row and no row has DownloadStatus '0'. Any error
     * returns false.
     */
    private boolean checkIfAllSongsDownloaded() {
        String query = "Select COUNT(Id) AS totalSongs from " + MG03_TABLE_NAME;
        Cursor localCursor = dbProcessor.executeQuery(query);
        if (localCursor != null) {
            try {
                if (localCursor.moveToFirst()) {
                    int totalSongs = localCursor.getInt(localCursor.getColumnIndex("totalSongs"));
                    if (totalSongs <= 0)
                        return false;

                    int totalSongsPending = 0;
                    query = "Select COUNT(Id) AS dwnloadPendingCount from " + MG03_TABLE_NAME + " Where DownloadStatus='0'";
                    Cursor pendingCursor = dbProcessor.executeQuery(query);
                    if (pendingCursor != null && pendingCursor.moveToFirst()) {
                        totalSongsPending = pendingCursor.getInt(pendingCursor.getColumnIndex("dwnloadPendingCount"));
                    }
                    pendingCursor.close();

                    return totalSongsPending <= 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                localCursor.close();
            }
        }
        return false;
    }

    /**
     * With no stored row this returns false, so a new track never counts as updated.
     */
    private boolean checkForUpdate(ContentData cd, Cursor cursor) {
        String localCheckSum;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                localCheckSum = cursor.getString(cursor.getColumnIndex("CheckSum"));
                return checkSongCheckSum(cd.checksum, localCheckSum);
            }
        }
        return false;
    }

    /**
     * Both readers return their defaults, null and 0, when the cursor is null or empty.
     */
    private String returnDuration(Cursor cursor) {
        String duration = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                duration = cursor.getString(cursor.getColumnIndex("Duration"));
            }
        }
        return duration;
    }

    private int returnDownloadStatus(Cursor cursor) {
        int downloadStatus = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                downloadStatus = cursor.getInt(cursor.getColumnIndex("DownloadStatus"));
            }
        }
        return downloadStatus;
    }

    private boolean checkSongCheckSum(String remoteChecsum, String localCheckSum) {
        // A null remote checksum counts as unchanged; otherwise any case-insensitive difference
        // counts as an update.
        if (remoteChecsum != null) return !remoteChecsum.equalsIgnoreCase(localCheckSum);
        else {
            return false;
        }
    }

    /**
     * Returns the media duration in milliseconds as text. If the file cannot be read, it is
     * deleted, marked not downloaded in the table, the user is told, and "0" is returned.
     */
    private String getDuration(String finalPath, ContentData cd) {

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(finalPath);
            cd.downloaded = 1;
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            cd.downloaded = 0;
            new File(finalPath).delete();
            Utils.showToast(this, "The Audio File is corrupt redownload");
            updateSongData(cd, false);
        }

        return "0";
    }

    private void trackEvent(String trackEvent) {
        // The event is sent as a single entry keyed by the instance id.
        Map<String, String> map = new HashMap<>();
        map.put(instanceId, trackEvent);
        Utils.Logd(instanceId, "Tracking-MG03 - instanceid");
        TrackEvent(map, mContext);
    }

    /**
     * Expands a collapsed panel once the play-button animation ends; setPlayPauseView attaches it
     * only when an item click asked for the panel.
     */
    private AnimatorListener playPauseAnimEndListener = new AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mLayout.getPanelState() == PanelState.COLLAPSED) {
                mLayout.setPanelState(PanelState.EXPANDED);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };


    /*
    * Updating UI colors based on bottom backgound color
    * */
    public void updateUIColors() {
        // The palette colours come from the last bitmap passed to
        // BitmapPalette.getColorsFromBitmap.
        slidepanelchildtwo_topviewone.setBackgroundColor(BitmapPalette.dominantRGBColor);
        slidepanelchildtwo_topviewtwo.setBackgroundColor(BitmapPalette.dominantRGBColor);
        txtPlaySongName.setTextColor(BitmapPalette.dominantTitleTextColor);
        txtPlaySongName_slideTopTwo.setTextColor(BitmapPalette.dominantTitleTextColor);
        txtSongArtistName.setTextColor(BitmapPalette.dominantBodyTextColor);
        txtSongArtistName.setTextColor(BitmapPalette.dominantBodyTextColor);

        if (lvEqualizerView != null) {
            lvEqualizerView.setForegroundColor(BitmapPalette.dominantRGBColor);
        }


        playPauseButton_Panel.setBtnColor(BitmapPalette.dominantTitleTextColor);

    }


    /**
     * On item click start the download if the song is not downloaded yet, otherwise play it or expand the player panel
     *
     * @param position
     * @param rootView
     * @param cd
     */
    private void onItemClicked(final int position, final View rootView, final ContentData cd) {

        Utils.Logd("QUILLON", "activity item click");
        final long startTimeInMillis = System.currentTimeMillis();
        Utils.Logd("LOG", "TIME IN SECONDS SONG STARTS CLICK :- " + TimeUnit.MILLISECONDS.toSeconds(startTimeInMillis));

        // The outgoing track's position is saved before anything else, even for a group row.
        if (PlayerConstants.CURRENT_SONG != null) {
            updateSongProgress(PlayerConstants.CURRENT_SONG.instanceId, PlayerConstants.CURRENT_SONG.UID, seekBar.getProgress());
        }

        if (cd.isGroup) {
            return;
        }

        // A remote track whose file is not in UserData starts or queues a download instead of
        // playing.
        if ((cd.downloadUrl != null && !cd.downloadUrl.equalsIgnoreCase(""))
                && !new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + PapyrusConst.CURRENT_BOOK_ID
                + "/UserData/" + cd.url).exists()) {
            //Remote item click
            if (Utils.checkNetworkAndShowToast(mContext, true)) {
                initializeDownload(cd, rootView);
            }
        } else if (cd.downloadingStatus == ContentData.DOWNLOAD_COMPLETED) { //Local item Click or downloaded file click
            PlayerConstants.SONGS_LIST = PlayerConstants.SONGS_ALBUM_LIST;
            currentPosition = position;
            pullUpSlidingPanel = true;
            int progress = getProgress(cd.instanceId, cd.UID);

            // A different row starts from its saved position, or from the beginning when none is
            // stored. The same row paused resumes from its saved position. The same row already
            // playing only expands the panel.
            if (PlayerConstants.SONG_NUMBER != position) {
                PlayerConstants.SONG_NUMBER = position;
                PlayerConstants.CURRENT_SONG = cd;
                playPauseButton.loading(true);
                playPauseButton_Panel.loading(true);
                if (progress != 0) {
                    SongServiceManager.playPauseEvent(false, false, true, progress);
                } else {
                    SongServiceManager.playSong(cd, position);
                }
            } else if (PlayerConstants.SONG_PLAYING == false) {
                playPauseButton.loading(true);
                playPauseButton_Panel.loading(true);
                PlayerConstants.CURRENT_SONG = cd;
                SongServiceManager.playPauseEvent(false, false, true, progress);

            } else if (mLayout.getPanelState() == PanelState.COLLAPSED) {
                pullUpSlidingPanel = false;
                mLayout.setPanelState(PanelState.EXPANDED);
            }
        }
    }

    private void updateSongProgress(String instanceId, String trackId, int progress) {
        // Negative positions and missing ids are ignored. A position of 42000 ms is stored as
        // '42000', replacing any earlier row for that track.
        if (progress < 0 || trackId == null || instanceId == null) {
            return;
        }
        String query = "INSERT OR REPLACE INTO " + PlayerConstants.MG03_LAST_PLAYED +
                (instanceId != null ? TextUtils.replaceWith(instanceId, "-", "") : "") + " ('AlbumId','TrackId','Progress') VALUES (" +
                "'" + instanceId + "' , " + "'" + trackId + "' , " + "'" + progress + "')";
        dbProcessor.executeDBManagement(query);
        // IsLastPlayed is cleared on every row before being set on this track, so at most one row
        // is flagged for checkIfLastPlayedExists.
        query = "UPDATE " + MG03_TABLE_NAME + " SET IsLastPlayed = 0;";
        dbProcessor.executeDBManagement(query);
        query = "UPDATE " + MG03_TABLE_NAME + " SET IsLastPlayed = 1 WHERE Id = '" + trackId + "';";
        dbProcessor.executeDBManagement(query);
    }

    /*
     * On backpress collapse the slide panel if it is in open state
     * */
    @Override
    public void onBackPressed() {

        // The first back press collapses the player; only a press with the panel not expanded
        // leaves the screen and cancels the loading task.
        if (mLayout.getPanelState() == PanelState.EXPANDED) {
            mLayout.setPanelState(PanelState.COLLAPSED);
        } else {
            super.onBackPressed();

            if (setPlayerUIAsync != null) {
                setPlayerUIAsync.cancel(true);
            }
        }
    }


    @Override
    protected void onDestroy() {
        Utils.Logv("Mg03Activity", "onDestroy");
        if (audioAdapter != null) {
            audioAdapter.onDestroy();
        }
        if (setPlayerUIAsync != null) {
            setPlayerUIAsync.cancel(true);
        }
        // While the service still runs, the current song and the row map are kept so a reopened
        // screen can show the playing track.
        if (!PlayerConstants.SERVICE_RUNNING) {
            PlayerConstants.CURRENT_SONG = null;
            mapHolderViews.clear();
            BOOK_TITLE = "";
        }
        if (lvEqualizerView != null) {
            lvEqualizerView.stopBars().clearAnimation();
            lvEqualizerView = null;
        }
        super.onDestroy();

    }


    private void initializeDownload(ContentData audio, View rootView) {
        if (Utils.checkNetworkAndShowToast(mContext, true)) {
            // The key is derived exactly as downloadAudio registers it. With no download running
            // it starts at once; otherwise it is queued unless already waiting. The loader and
            // STARTED state show in both cases, and downloadUrl must not be null.
            if (!mapDownloadClickListener.containsKey(audio.downloadUrl.replace("/", "_"))) {
                addLoaderView(audio, rootView);
                audio.downloadingStatus = ContentData.DOWNLOAD_STARTED;
                if (mapDownloadClickListener.size() > 0) {
                    if (!checkIfInDownload(audio)) {
                        PendingDownload pendingDownload = new PendingDownload(audio, rootView);
                        pendingDownloads.add(pendingDownload);
                        mapPendingDownloadObject.put(pendingDownload.audio.UID, pendingDownload.audio);
                    } else {
                        Toast.makeText(mContext, "Download in progress", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    downloadAudio(audio, rootView);
                }
            } else {
                Toast.makeText(mContext, "Download in progress", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * The listener and track are registered before the task starts, so mapDownloadClickListener is
     * non-empty for the whole download. The target is bookPath/UserData/url.
     */
    private void downloadAudio(ContentData data, View rootView) {
        Utils.Logv("MG03", "downloadAudio");
        data.downloadingStatus = ContentData.DOWNLOAD_INPROGRESS;

        String saveFilePath = data.bookPath + "/";
        final String filePath = saveFilePath + "UserData" + File.separator + data.url;
        final DownloadClickListener listener = new DownloadClickListener(data, rootView);
        String downloadUrl = data.downloadUrl.replace("/", "_");
        mapDownloadClickListener.put(downloadUrl, listener);
        mapDownloadObject.add(data);

        // A url that resolves outside UserData, for example one containing "../", is handled as a
        // failed download, and onTaskComplete still moves the queue on.
        if (!isInsideFolder(new File(saveFilePath + "UserData"), new File(filePath))) {
            listener.onErrorDownloadingUrl(data.downloadUrl);
            listener.onTaskComplete();
            return;
        }

        downloadHandler = new DownloadHandler(mContext, new String[]{data.downloadUrl},
                new String[]{filePath}, listener,
                downloadUrl, true);
        downloadHandler.setSongID(data.UID);
        downloadHandler.showNotification(data.caption, true);

        // The task runs on the shared thread pool, and an exception while starting it is ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                downloadHandler.executeOnExecutor (
                        AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                downloadHandler.execute ();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. The separator is appended so
     * "/a/UserData2/x" does not count as inside "/a/UserData". Any IOException gives false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks only at the waiting queue, not at the download already running.
     */
    private boolean checkIfInDownload(ContentData data) {
        for (PendingDownload pendingDownload : pendingDownloads) {
            if (pendingDownload.audio.UID != null && pendingDownload.audio.UID.equalsIgnoreCase(data.UID)) {
                return true;
            }
        }
        return false;
    }

    private void addLoaderView(ContentData data, View rootView) {
        // The row holder is read from the row's tag, which onBindViewHolder sets.
        if (rootView != null) {
            AudioVideoListAdapter.HolderView holder = null;
            holder = (AudioVideoListAdapter.HolderView) rootView.getTag();
            if (holder != null) {

                if (holder.loaderView == null) {
                    holder.addLoaderView();
                }
                holder.setProgress(data.progress);

            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A drag only updates the label; the service seeks in onStopTrackingTouch.
        if (fromUser) {
            seekBar.setProgress(progress);

            tvProgress.setText(calculateDuration(progress));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // While paused, no seek is sent; the play button later resumes from the dragged position.
        if (PlayerConstants.SONG_PLAYING) {
            playPauseButton.loading(true);
            playPauseButton_Panel.loading(true);
            SongServiceManager.playPauseEvent(false, false, false, seekBar.getProgress());
        }
    }


    @Override
    protected void setComponentUI() {
        BOOK_TITLE = headerText;
        // The tables must exist before the background task reads the speed and builds the list.
        initDB(mContext);
        renderBackground();
        renderHeader();
        setPlayerUIAsync = new SetMediaPlayerUi();
        AsyncTaskExecutor.executeConcurrently(setPlayerUIAsync, new Void[0]);
    }

    private void setPlaybackSpeed() {

        try {
            String query = "SELECT PlaybackSpeed FROM " + MG03_TABLE_NAME + " LIMIT 1";
            Cursor cursor = dbProcessor.executeQuery(query);
            if (cursor != null && cursor.moveToFirst()) {
                // A NULL or zero stored speed reads as 0.0 and becomes the 0.99 sentinel for
                // normal speed, which is also used if the query fails.
                PlayerConstants.CURRENT_PLAYBACK_SPEED = cursor.getFloat(cursor.getColumnIndex("PlaybackSpeed"));
                if (PlayerConstants.CURRENT_PLAYBACK_SPEED == 0.0) {
                    PlayerConstants.CURRENT_PLAYBACK_SPEED = 0.99f;
                }

            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            PlayerConstants.CURRENT_PLAYBACK_SPEED = 0.99f;
        }

    }

    private void setSleepTimer() {
        SharedPreferences prefs = getSharedPreferences(TIMER_PREF, 0);
        // The stored sleep time defaults to 0 when none is saved.
        PlayerConstants.SLEEP_TIMER_TIME = prefs.getLong(TIMER_PREF, 0);
        SongServiceManager.setSleepTimer();
    }


    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView view) {

    }

    @Override
    public void onLoadingComplete(Bitmap bitmap, int width, int height) {

    }


    /**
     * Posted to the UI thread because timers, download callbacks and service callbacks call it;
     * nothing happens before the adapter exists.
     */
    private void notifyDataSetHasChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
        });

    }


    private void setListeners() {

    }

    public void bringListToTop() {

    }


    /**
     * Loads the track list off the main thread with a spinner shown, then builds the list and
     * syncs the player on the main thread.
     */
    private class SetMediaPlayerUi extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A running service for another component is stopped before reloading. When the
            // service runs for this same component, nothing is reloaded, and the static
            // contentList from the earlier instance is shown.
            if (PlayerConstants.SERVICE_RUNNING && componentChanged) {
                Intent intent = new Intent(mContext, SongService.class);
                stopService(intent);

                setPlaybackSpeed();

                createFolders();
            } else if (!PlayerConstants.SERVICE_RUNNING || componentChanged) {

                setPlaybackSpeed();
                createFolders();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A reload summing to 0 falls back to the cached total; otherwise the cache is
            // refreshed.
            if (total_tracks_duration == 0) {
                total_tracks_duration = duration;
            } else {
                duration = total_tracks_duration;
            }

            txtDuration.setText(UtilFunctions.getDurationinFormat(total_tracks_duration));
            // The album list becomes the same object as contentList, so the adapter and the
            // service manager share the rows.
            PlayerConstants.SONGS_ALBUM_LIST = contentList;

            if (contentList != null)
                tracks_count = contentList.size();

            txtTotalTracks.setText(tracks_count + " tracks");
            mLayout.setTouchEnabled(true);
            // A null list leaves no adapter set; an empty list gets an adapter over a new empty
            // list.
            if (contentList != null && contentList.size() == 1) {
                audioAdapter = new AudioVideoListAdapter(mContext, PlayerConstants.SONGS_ALBUM_LIST, captionForeColor);
                rlContent.setAdapter(audioAdapter);
            } else if (contentList != null && contentList.size() > 0) {
                audioAdapter = new AudioVideoListAdapter(mContext, PlayerConstants.SONGS_ALBUM_LIST, captionForeColor);
                rlContent.setAdapter(audioAdapter);
            } else if (contentList != null && contentList.size() >= 0) {
                audioAdapter = new AudioVideoListAdapter(mContext, new ArrayList<ContentData>(), captionForeColor);
                rlContent.setAdapter(audioAdapter);
            }
            setDownloadButton();

            mProgressBar.setVisibility(View.GONE);
            // A playing service is reflected at once; otherwise the last played track, if any,
            // starts.
            if (SongService.isPlaying()) {
                setPlayPauseView(true);
                setSeekProgress(SongService.getCurrPos(), SongService.getDur());
                float speed = PlayerConstants.CURRENT_PLAYBACK_SPEED;
                if (speed == 0.99f) {
                    speed = 1.0f;
                }
                tvBtnSpeed.setText(mContext.getString(R.string.playback_speed) + " " + speed + "x");
                hwvSpeedControl.setDegreesAngle(calculateDegreeAngle(speed));
            } else {
                playPauseButton.loading(false);
                playPauseButton_Panel.loading(false);
                if (contentList != null && contentList.size() > 0) {
                    checkIfLastPlayedExists();
                }
            }

            // Fills the player labels, falling back to the first track, and loads the matching
            // artwork.
            updateUI(PlayerConstants.CURRENT_SONG);
            setPlayListBackground(PlayerConstants.CURRENT_SONG);

        }
    }


    /**
     * Binds each track row with its title, duration, download button, loader and equalizer, and
     * pushes download progress to the visible row through a 500 ms timer.
     */
    public class AudioVideoListAdapter extends RecyclerView.Adapter<AudioVideoListAdapter.HolderView> {
        private Context mContext;
        private List<ContentData> folderList;
        private int captionForeColor;
        private ArrayList<Bitmap> cachThumbList = new ArrayList<Bitmap>();
        private Bundle imgExtra = null;
        private final ViewBinderHelper binderHelper;
        private int fontSize;
        private int artist_fontSize;
        private Drawable menuItemDrawable;

        public AudioVideoListAdapter(Context mContext, List<ContentData> folderList, int captionForeColor) {

            this.mContext = mContext;
            this.folderList = folderList;
            this.captionForeColor = captionForeColor;
            binderHelper = new ViewBinderHelper();


            this.captionForeColor = captionForeColor;
            if (PapyrusConst.layoutHeights == null) {
                PapyrusConst.layoutHeights = new LayoutHeights();
            }
            imgExtra = new Bundle();
            setMenuTVWidth();
            imgExtra.putInt("maxWidth", 300);

            // Title size is 18 on extra-high-resolution tablets, 25 on other tablets and 15 on
            // phones; artist size is 14, 20 or 12.
            fontSize = PapyrusConst.IS_TABLET ? (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 18 : 25) : 15;

            artist_fontSize = PapyrusConst.IS_TABLET ? (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 14 : 20) : 12;

            if (buttonBackground != null && buttonBackground.startsWith("#")) {

            }
            // The timer starts here, so the first adapter built in onPostExecute begins polling at
            // once.
            startTimer();

        }

        /**
         * Runs on the UI thread every 500 ms. It draws the progress of the first entry in
         * mapDownloadObject on that track's row, adding a loader first when the row has none.
         */
        private Runnable progUpdate = new Runnable() {
            public void run() {

                if (mapDownloadClickListener.size() > 0) {
                    ContentData data = mapDownloadObject.get(0);
                    if (data != null) {
                        if (mapHolderViews.containsKey(data.UID)) {
                            AudioVideoListAdapter.HolderView holder = mapHolderViews.get(data.UID);
                            if (holder.loaderView == null) {
                                holder.addLoaderView();
                                mapHolderViews.remove(data.UID);
                                mapHolderViews.put(data.UID, holder);
                                notifyDataSetHasChanged();
                            }
                            holder.setProgress(data.progress);

                        }
                    }
                }

            }
        };


        public void onPause() {
            stopProgressTimer();
        }

        /**
         * Cancelling and purging lets the timer thread stop and drop its task; the null marks that
         * no timer is active.
         */
        private void stopProgressTimer() {
            if (timerProgress != null) {
                timerProgress.cancel();
                timerProgress.purge();
                timerProgress = null;
            }
        }

        private void startTimer() {
            stopProgressTimer();
            timerProgress = new Timer();
            // The timer thread sends a message to the main-thread handler, which hands the update
            // to runOnUiThread.
            timerProgress.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateHandler.sendEmptyMessage(0);
                }
            }, 0, 500);
        }

        private Handler updateHandler = new Handler() {
            public void handleMessage(Message msg) {

                runOnUiThread(progUpdate);
            }
        };

        /*
        * Restore the loader of the running download, refresh the list and restart the progress timer
        * */
        public void onResume() {
            // A rebuilt row of a running download gets its loader back before the list refreshes.
            if (mapDownloadClickListener.size() > 0) {
                ContentData data = mapDownloadObject.get(0);
                if (data != null) {
                    if (mapHolderViews.containsKey(data.UID)) {
                        AudioVideoListAdapter.HolderView holder = mapHolderViews.get(data.UID);
                        holder.updateUI(data);
                    }
                }
            }
            notifyDataSetHasChanged();
            startTimer();
        }

        public void onDestroy() {
            // Removes any progUpdate callbacks queued on updateHandler.
            updateHandler.removeCallbacks(progUpdate);
        }


        private void deleteAudio(ContentData cd, View view, File audio) {


            // Only a regular file inside the user data folder is deleted; the row then shows the
            // download button again and the table marks it not downloaded. The swipe row is closed
            // and locked in every case.
            if (audio.exists() && audio.isFile() && isInsideFolder(new File(PlayerConstants.SDCARDPathUser), audio)) {
                audio.delete();
                view.findViewById(R.id.equalizer_view).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.iconDownloadedAudio).setVisibility(View.GONE);
                view.findViewById(R.id.btnDownloadAudio).setVisibility(View.VISIBLE);
                cd.downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
                cd.downloaded = 0;
                updateSongData(cd, false);
            }
            final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
            swipeLayout.close(true);
            swipeLayout.setLockDrag(true);


        }


        @Override
        public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.playlist_item, parent, false);


            return new HolderView(view);
        }


        @Override
        public void onBindViewHolder(final HolderView holder, final int position) {

            final ContentData currContent = folderList.get(position);
            // The holder is stored as the row's tag, which DownloadClickListener and addLoaderView
            // read back.
            holder.itemView.setTag(holder);
            mapHolderViews.put(currContent.UID, holder);

            if (currContent.isGroup == null) {
                currContent.isGroup = false;
            }
            // The shared equalizer field ends up pointing at the last row bound.
            lvEqualizerView = null;
            lvEqualizerView = holder.equalizerView;
            String downloadUrl = currContent.downloadUrl != null ? currContent.downloadUrl : currContent.url != null ? currContent.url : "";
            downloadUrl = downloadUrl.replace("/", "_");

            // For a row whose download is running, a new listener tied to the current row view
            // replaces the old one in the latest download task, so progress reaches the visible
            // row after recycling.
            if (mapDownloadClickListener != null) {
                if (mapDownloadClickListener.containsKey(downloadUrl)) {
                    DownloadClickListener listener = new DownloadClickListener(currContent,
                            (View) holder.btnDownloadAudio.getParent().getParent());
                    if (downloadHandler != null) {
                        downloadHandler.updateListener(listener);
                        mapDownloadClickListener.put(downloadUrl, listener);
                    }
                }
            }

            if (currContent.isGroup) {

                // Group rows show the group name as title and the caption as subtitle and hide the
                // equalizer.
                TextUtils.setTVValue(holder.tvCaption, currContent.groupName, menuTextWidth);
                TextUtils.setTVValue(holder.tvartist, currContent.caption, menuTextWidth);
                holder.tvCaption.setPadding(10, 10, 10, 10);
                holder.tvCaption.setTextSize(fontSize);
                holder.tvartist.setPadding(10, 10, 10, 10);
                holder.tvartist.setTextSize(artist_fontSize);
                lvEqualizerView.setVisibility(View.INVISIBLE);

                if (position >= cachThumbList.size()) {
                    cachThumbList.add(null);
                }

            } else {
                String artistName = currContent.artistname;
                TextUtils.setTVValue(holder.tvCaption, currContent.caption, menuTextWidth);
                if (artistName != "" || artistName != null) {

                    TextUtils.setTVValue(holder.tvartist, artistName, menuTextWidth);

                }
                holder.tvCaption.setPadding(10, 5, 10, 5);
                holder.tvCaption.setTextColor(Color.WHITE);
                holder.tvCaption.setTextSize(fontSize);
                holder.tvartist.setPadding(10, 5, 10, 10);
                holder.tvartist.setTextSize(artist_fontSize);
                holder.tvartist.setTextColor(Color.WHITE);


                // dbDuration must parse as a long number of milliseconds.
                long songDuration = Long.parseLong(currContent.dbDuration);
                String songDurationInFormat = UtilFunctions.getDuration(songDuration);


                holder.tv_track_duration.setText(songDurationInFormat);
                holder.tv_track_duration.setTextColor(Color.WHITE);
                holder.tv_track_duration.setTextSize(artist_fontSize);

                lvEqualizerView.setLayoutParams(iconParams);
                // Started and in-progress rows show the loader; any other row removes a visible
                // loader and shows the download button.
                if (currContent.downloadingStatus == ContentData.DOWNLOAD_INPROGRESS || (currContent.downloadingStatus == ContentData.DOWNLOAD_STARTED)) {
                    holder.addLoaderView();
                } else {

                    if (holder.loaderView != null) {
                        if (holder.loaderView.getVisibility() == View.VISIBLE) {
                            holder.removeLoaderView(false);
                        }
                    }
                }
                holder.setProgress(currContent.progress);

                // The download-all button's visibility is set again from the table on every bind.
                if (checkIfAllSongsDownloaded()) {
                    btnDownloadAllAudio.setVisibility(View.INVISIBLE);
                } else {
                    btnDownloadAllAudio.setVisibility(View.VISIBLE);
                }

                holder.btnDownloadAudio.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.checkNetworkAndShowToast(mContext, true)) {
                            initializeDownload(currContent, (View) v.getParent().getParent());
                        }

                    }
                });

                if (currContent.caption.equalsIgnoreCase("Track 1")) {
                    holder.btnDownloadAudio.setVisibility(View.GONE);
                    holder.iconDownloadedAudio.setVisibility(View.VISIBLE);
                    holder.swipeLayout.setLockDrag(false);

                }

                // The downloaded icon shows, and swipe-to-delete is unlocked, only for a
                // downloaded track with no checksum update pending.
                if (currContent.downloaded == 1 && !currContent.updateExists) {
                    holder.btnDownloadAudio.setVisibility(View.GONE);
                    holder.iconDownloadedAudio.setVisibility(View.VISIBLE);
                    holder.swipeLayout.setLockDrag(false);

                } else {
                    holder.btnDownloadAudio.setVisibility(View.VISIBLE);
                    holder.iconDownloadedAudio.setVisibility(View.GONE);
                    holder.swipeLayout.setLockDrag(true);


                }

                // Equalizer state is applied only when no book is playing or the playing book is
                // this one: it animates on the current playing row, stays still on the current
                // paused row while the service runs, and is hidden elsewhere.
                if (PlayerConstants.CURRENTLY_PLAYING_BOOK_ID.equalsIgnoreCase("") ||
                        PlayerConstants.CURRENTLY_PLAYING_BOOK_ID.equalsIgnoreCase(PapyrusConst.CURRENT_BOOK_ID)) {

                    if (position == PlayerConstants.SONG_NUMBER && PlayerConstants.SONG_PLAYING &&
                            currContent.downloadingStatus == ContentData.DOWNLOAD_COMPLETED) {
                        currentPosition = position;
                        lvEqualizerView.animateBars().setVisibility(View.VISIBLE);
                        lvEqualizerView.setForegroundColor(BitmapPalette.dominantRGBColor);
                        holder.iconDownloadedAudio.setVisibility(View.GONE);
                    } else if (position == PlayerConstants.SONG_NUMBER && PlayerConstants.SONG_PLAYING == false &&
                            PlayerConstants.SERVICE_RUNNING && currContent.downloadingStatus == ContentData.DOWNLOAD_COMPLETED) {
                        currentPosition = position;
                        lvEqualizerView.stopBars().setVisibility(View.VISIBLE);
                        lvEqualizerView.setForegroundColor(BitmapPalette.dominantRGBColor);
                        holder.iconDownloadedAudio.setVisibility(View.GONE);
                    } else {
                        lvEqualizerView.stopBars().setVisibility(View.INVISIBLE);
                    }
                }
                if (position == folderList.size()) {
                    loadingForFirstTime = false;
                }
            }

            holder.tvCaption.setTextColor(Color.WHITE);
            final View rowView = holder.itemView;


            // The click reads the row's track at click time using the position captured at bind
            // time.
            holder.itemView.findViewById(R.id.rlContentView).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    onItemClicked(position, rowView, folderList.get(position));

                }
            });

            holder.itemView.invalidate();
            final ContentData item = folderList.get(position);

            if (item != null) {
                binderHelper.bind(holder.swipeLayout, item.UID);
                holder.deleteView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Deleting the track that is playing skips to the next one first.
                        if (PlayerConstants.SONG_PLAYING) {
                            if (PlayerConstants.CURRENT_SONG.url.equalsIgnoreCase(item.url)) {
                                playPauseButton.loading(true);
                                playPauseButton_Panel.loading(true);

                                SongServiceManager.playNext();
                            }
                        }
                        String name = PlayerConstants.SDCARDPathUser + item.url;
                        File audio = new File(name);
                        deleteAudio(item, rowView, audio);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return folderList.size();
        }


        /**
         * Row views for one track; loaderView exists only while a download loader is attached to
         * loaderContent.
         */
        public class HolderView extends RecyclerView.ViewHolder {
            public SwipeRevealLayout swipeLayout;
            View deleteView;
            public EqualizerView equalizerView;
            public PTextView tvCaption;
            public PTextView tvartist;
            public PTextView tv_track_duration;
            public Button btnDownloadAudio;
            public ImageView iconDownloadedAudio;
            public LinearLayout loaderContent;
            private LoaderView loaderView = null;

            public HolderView(View itemView) {
                super(itemView);
                loaderView = null;
                swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe_layout);
                deleteView = itemView.findViewById(R.id.delete_layout);

                equalizerView = (EqualizerView) itemView.findViewById(R.id.equalizer_view);

                tvCaption = (PTextView) itemView.findViewById(R.id.tv_track_title);
                tvartist = (PTextView) itemView.findViewById(R.id.artist);

                tv_track_duration = (PTextView) itemView.findViewById(R.id.duration);
                btnDownloadAudio = (Button) itemView.findViewById(R.id.btnDownloadAudio);
                iconDownloadedAudio = (ImageView) itemView.findViewById(R.id.iconDownloadedAudio);

                loaderContent = (LinearLayout) itemView.findViewById(R.id.loaderContent);

            }


            private void addLoaderView() {
                // The loader is 50 dp wide, so a density of 2.0 gives 100 pixels and a 110-pixel
                // layout. It is created once per holder, the download button is hidden, and
                // progress restarts at 0.
                int width = (int) (PapyrusConst.DISPLAY_DENSITY * 50);
                if (loaderView == null) {
                    loaderView = new LoaderView(mContext, 10, width,
                            BookShelfTheme.BOOKSHELF_THEME_COLOUR, Color.parseColor("#ffffff"), Color.parseColor("#ffffff"));
                    loaderContent.addView(loaderView);
                }
                btnDownloadAudio.setVisibility(View.INVISIBLE);
                loaderView.setProgress(0);
                loaderContent.clearAnimation();

                ViewGroup.LayoutParams layoutParams = loaderView.getLayoutParams();
                layoutParams.width = width + 10;
                loaderView.getLayoutParams().height = width + 10;

            }

            private void setProgress(int progress) {

                if (loaderView != null) {
                    loaderView.setProgress(progress);
                }
            }

            private void updateUI(ContentData data) {
                if (data != null) {
                    addLoaderView();
                }
            }

            /**
             * Does nothing without a loader. With addAudioIcon true the downloaded icon shows;
             * with false the download button returns.
             */
            private void removeLoaderView(boolean addAudioIcon) {
                if (loaderView != null) {
                    loaderContent.clearAnimation();
                    loaderView.clearAnimation();
                    loaderContent.removeView(loaderView);
                    loaderView = null;
                    if (addAudioIcon) {
                        btnDownloadAudio.setVisibility(View.GONE);
                        iconDownloadedAudio.setVisibility(View.VISIBLE);
                    } else {
                        btnDownloadAudio.setVisibility(View.VISIBLE);
                        iconDownloadedAudio.setVisibility(View.GONE);
                    }
                }
            }

        }
    }

    /**
     * When Audio download is pending create a object of this class to be stored in a list and if download completed removed from list and call the next up item to download
     */
    private class PendingDownload {
        /**
         * The track to download and the row view it was requested from; view may be null for
         * entries built in createFolders until removeDuplicates fills it.
         */
        private ContentData audio;
        private View view;

        public PendingDownload(ContentData audio, View view) {
            this.audio = audio;
            this.view = view;
        }

        @Override
        public boolean equals(Object o) {
            // Equality follows the tracks' own equals, which lets onCompletedUrl remove the
            // matching entry from pendingAllDownloads with a new instance.
            if (audio != null && audio.equals(((PendingDownload) o).audio)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Receives progress, completion and failure of one track's download, updates that track's row
     * and status, and starts the next queued download when the task ends.
     */
    private class DownloadClickListener implements DownloadFileListener {

        ContentData data;
        View view;
        LinearLayout loaderContent;
        LoaderView loader = null;
        AudioVideoListAdapter.HolderView holder;

        public DownloadClickListener(ContentData data, View view) {
            this.data = data;
            this.view = view;
            loader = getLoader();
            if (view != null) {
                holder = (AudioVideoListAdapter.HolderView) view.getTag();
            }
        }

        private LoaderView getLoader() {
            LoaderView loader = null;
            if (view != null) {
                // Takes the first child of the row's loader container, or null when the view has
                // none or the lookup fails.
                loaderContent = (LinearLayout) view.findViewById(R.id.loaderContent);
                try {
                    loader = (LoaderView) loaderContent.getChildAt(0);
                } catch (Exception e) {
                }
            }
            return loader;
        }

        /**
         * Acts on the row of the first started download; the callbacks call it before removing
         * their entry, so with one download at a time this is their own track.
         */
        private void removeLoaderView(boolean addAudioIcon) {
            if (mapDownloadClickListener.size() > 0) {
                ContentData data = mapDownloadObject.get(0);
                if (data != null) {
                    if (mapHolderViews.containsKey(data.UID)) {
                        AudioVideoListAdapter.HolderView holderView = mapHolderViews.get(data.UID);
                        holderView.removeLoaderView(addAudioIcon);
                    }
                }
            }
        }

        @Override
        public boolean getIsActivityActive() {
            return false;
        }

        @Override
        public boolean getIsDownloadCancelled() {
            return false;
        }

        @Override
        public void onProgressDownloading(int progress) {
            // Progress is stored on the track so the timer and later binds can redraw it.
            data.progress = progress;
            if (view != null) {
                holder = (AudioVideoListAdapter.HolderView) view.getTag();
                holder.setProgress(progress);

            }
        }

        @Override
        public void onCompletedUrl(String path) {
            Utils.Logd("BRANDT", "DOWNLOAD COMPLETED " + path);
            Utils.Logv("OnCompleMG03", currentPosition + "");
            // The path is turned into a key the same way as at registration. The loader goes
            // first, while this download is still the head entry; then the download is dropped
            // from all maps, and the list copy and the table are marked complete.
            path = path.replace("/", "_");
            removeLoaderView(true);
            mapDownloadClickListener.remove(path);
            mapDownloadObject.remove(data);
            mapPendingDownloadObject.remove(data.UID);
            data = getSongFromList(data, true);

            data.downloaded = 1;
            updateSongData(data, true);
            data.updateExists = false;
            data.dbDuration = data.duration;
            data.downloadingStatus = data.DOWNLOAD_COMPLETED;

            Utils.showSuccessToast(mContext, data.caption + " download completed");
            Utils.Logv("Poll_list", "List");
            // Removes the track from the download-all list by equality.
            pendingAllDownloads.remove(new PendingDownload(data, null));
            notifyDataSetHasChanged();

        }

        @Override
        public void onErrorDownloadingUrl(String path) {
            // On failure the row returns to the download button and the track to not started, in
            // both the passed object and the album list.
            path = path.replace("/", "_");
            removeLoaderView(false);
            mapDownloadObject.remove(data);
            mapPendingDownloadObject.remove(data.UID);
            mapDownloadClickListener.remove(path);

            data.downloadingStatus = data.DOWNLOAD_NOT_STARTED;
            data = getSongFromList(data, false);
            Utils.showToast(mContext, data.caption + " download failed");
            notifyDataSetHasChanged();
        }

        @Override
        public void onTaskComplete() {
            // Starts the next queued download unless a cancel is flagged, in which case all
            // download state is cleared and the screen closes.
            if (pendingDownloads.size() > 0) {
                PendingDownload pendingAudio = pendingDownloads.poll();
                if (pendingAudio != null) {
                    if (!PapyrusConst.CANCEL_TRACK_DOWNLOAD) {
                        downloadAudio(pendingAudio.audio, pendingAudio.view);
                        notifyDataSetHasChanged();
                    } else {
                        Utils.Logv("MG03", "pending Task");
                        clearData();
                    }
                }
            }
            notifyDataSetHasChanged();
        }

        /**
         * Applies the result both to the passed track and to the album-list entry with the same
         * UID, which may be a different object.
         */
        private ContentData getSongFromList(ContentData data, Boolean completed) {
            for (ContentData contentData : PlayerConstants.SONGS_ALBUM_LIST) {
                if (contentData.UID != null && contentData.UID.equalsIgnoreCase(data.UID)) {
                    if (completed) {
                        contentData.downloaded = 1;
                        data.downloaded = 1;
                        contentData.updateExists = false;
                        data.updateExists = false;
                        contentData.dbDuration = contentData.duration;
                        data.dbDuration = contentData.duration;
                        contentData.downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
                        data.downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
                    } else {
                        contentData.downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
                        data.downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
                    }
                    break;
                }
            }
            return data;
        }

        @Override
        public void setIsActivityActive(boolean isActive) {

        }
    }

}
