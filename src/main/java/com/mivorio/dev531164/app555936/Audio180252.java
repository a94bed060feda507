/*
 * An audio player screen that lists a playlist of tracks and drives a bound playback service and a
 * bound cache service, reacting to their broadcasts. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved through a separate
 * playlist manager service, whose results arrive as broadcasts and replace the activity's
 * playlist. Buttons, options items and row context items send intents to the playback service,
 * switch shuffle and repeat modes kept in shared preferences, set ringtones after permission
 * checks, or fetch metadata for a track-info dialog. onStart binds both services and registers
 * three receivers, and onStop undoes all of it. A background task reconciles the cache states of
 * the rows once the cache service connects.
 */
package com.mivorio.dev531164.app555936;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button and also the row click and
 * context-menu listener handed to PlaylistAdapter in refreshTrackList, so row events come back
 * into onItemClick and onCreateItemContextMenu.
 */
public class Audio180252
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	//
	// Context menu groups
	//
	private static final int GROUP_SET_RINGTONE       = 1;
	/**
	 * The first three group ids also serve as request codes for the storage permission:
	 * requestRingtoneAccess passes the group as the code, and onRequestPermissionsResult maps 1, 2
	 * and 3 back to ringtone, notification and alarm sounds.
	 */
	private static final int GROUP_SET_NOTIFICATION   = 2;
	private static final int GROUP_SET_ALARM          = 3;
	private static final int GROUP_SHARE              = 4;
	private static final int GROUP_TRACK_INFO         = 6;
	/**
	 * Groups 11 to 19 act on the cache state and the playback of one row; as with the other
	 * groups, the menu item's id carries the row index that onContextItemSelected reads back.
	 */
	private static final int GROUP_PLAYLIST_CACHING  = 11;
	private static final int GROUP_PLAYLIST_WARMING  = 12;
	private static final int GROUP_PLAYLIST_COLD     = 13;
	private static final int GROUP_PLAYLIST_PLAY_NOW = 14;
	private static final int GROUP_PLAYLIST_ENQUEUE  = 15;
	private static final int GROUP_PLAYLIST_PAUSE_NOW = 16;
	private static final int GROUP_PLAYLIST_STOP_NOW  = 17;
	private static final int GROUP_PLAYLIST_RESET_NOW = 18;
	private static final int GROUP_PLAYLIST_DELETE_NOW = 19;

	//
	// Static members
	//
	private static boolean      firstRun      = true;
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
	 * the key "none".
	 */
	private static AdHelper     adGate        = new AdHelper();
	//
	// Private members
	//
	private Playlist playlist;
	protected RecyclerView       recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBinding is set when bindService is called for the player and is cleared only in
	 * onStop; together with serviceBound it keeps onStart from binding a second time while a bind
	 * is still pending.
	 */
	private   boolean            serviceBound    = false;
	private   boolean            serviceBinding  = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen entry; ringtone, notification and alarm start off,
	 * and share starts on.
	 */
	private   boolean            ringtoneEnabled = false;
	private   boolean            notificationEnabled = false;
	private   boolean            alarmEnabled = false;
	private   boolean            shareEnabled     = true;
	private   boolean            shareMenuEnabled = true;
	/**
	 * When true, refreshTrackList and the player connection start track 0 and then clear it;
	 * onCreate resets it to false.
	 */
	private   boolean            needsScrollToCurrent;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private   boolean            retainingInstance;
	/**
	 * Flipped by each run of the blinker to alternate the current time label between visible and
	 * invisible.
	 */
	private   boolean            blinkOn     = false;
	private   ImageButton        playButton;
	private   ImageButton        pauseButton;
	private   SeekBar            seekBar;
	private   TextView currentTimeView;
	private   TextView totalTimeView;
	private   TextView           trackTitleView;
	/**
	 * Both colors are replaced by applyToolbarTheme; the mode indicators use accentColor for their
	 * off state and themeColor for their on state.
	 */
	private   int                themeColor = 0xDFFFFFFF;
	private   int                accentColor = 0xDFFFFFFF;
	private   int                backgroundColor;
	//
	// Service variables
	//
	int             sessionId       = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Group and row of a sound request that is waiting on a permission; -1 in both means nothing
	 * is parked. They outlive the trip to the system settings screen so onActivityResult can
	 * replay the request.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;
	/**
	 * Last text written to the title view, kept in the instance state so a recreated activity
	 * shows it again from onCreate.
	 */
	private String statusText;
	/**
	 * The playback service object unwrapped in playerConnection; null until the first connection
	 * and set back to null in onDestroy, so most playback actions check it first.
	 */
	private AudioService propertyServiceBinder;
	/**
	 * Receiver for playback service broadcasts, registered in onStart and unregistered in onStop.
	 */
	private AudioServiceReceiver    propertyService;
	private PlaylistManagerReceiver     receiver;
	/**
	 * The cache service object set in cacheConnection and cleared in onStop; cache actions fall
	 * back to service intents while it is null.
	 */
	private AudioCacheService       cacheServiceBinder;
	private boolean                 cacheBound;
	private Toast toast = null;
	private SetRingtoneReceiver     ringtoneReceiver;
	private CacheListener             cacheHolder;
	//
	// Content preview variables
	//
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved while the dialog is open and reapplied when it
	 * is prepared again.
	 */
	int    trackInfoScrollY;
	/**
	 * Text for dialog 2; onPrepareDialog hides the heading, rule and text of each field that is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Row whose metadata is being fetched for dialog 3; it is saved as a parcelable, so a
	 * recreated activity knows a request was in flight.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	Cancelable trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch failed; isNewBadHtml compares against it so
	 * that URL is not fetched again, and it is kept in the instance state under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	//
	// Service management variables
	//
	private       boolean playlistExpandable;
	/**
	 * Records a refresh spin requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spin once it finds the item.
	 */
	private       boolean startProgressWhenReady;
	/**
	 * True while dialog 2 is open; saved in the instance state and cleared by both of the dialog's
	 * exits.
	 */
	boolean      showingTrackInfo;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private       boolean needRefreshAction;
	private       MenuItem refreshMenuItem;
	/**
	 * Reconcile task started on each cache connection and cancelled in onStop.
	 */
	private       CacheSyncTask cacheSyncTask;
	/**
	 * Created while the activity object is constructed, so runnables posted to it run on the main
	 * thread's looper.
	 */
	private final Handler  uiHandler     = new Handler();
	private       int      displayRotation = -1;

	//
	// MivorioActivity overrides
	//
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio180252_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 leaves the stored background and the controls bar as they were; the toolbar theme colors
	 * are applied either way.
	 */
	@Override
	protected final void applyThemeColors(int background, int theme)
	{
		if(background != -1)
		{
			this.backgroundColor = background;
			LinearLayout musicControlsWrapper = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControlsWrapper != null)
				musicControlsWrapper.setBackgroundColor(backgroundColor);
		}

		applyToolbarTheme(theme);
	}

	/**
	 * With theme -1 the color comes from the text color of the toolbar theme attribute, if that
	 * attribute resolves; otherwise the given color is used. Each control that can be found is
	 * tinted with one of the two colors, and missing views are skipped.
	 */
	private void applyToolbarTheme(int theme)
	{
		//capture theme color
		if (theme == -1) {
			int basicTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (basicTheme != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, basicTheme));
			}
		}
		else {
			this.themeColor = theme;
		}

		//capture accent color
		this.accentColor = themeColor;
		int basicTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (basicTheme != 0) {
			this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, basicTheme), themeColor);
		}

		// Color play button
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Color pause button
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set up the title view
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(themeColor);
		}

		// Set up the current time view
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}

		// Set up the previous button
		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set up the next button
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set up the shuffle indicator
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set up the repeat indicator
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set up the total time view
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	/**
	 * Request code 50 is the one requestWriteSettingsAccess uses when it opens the system
	 * write-settings screen. On return with write access granted, the parked sound request is
	 * replayed through requestRingtoneAccess; without access it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
					requestRingtoneAccess(pendingRingtoneType, pendingRingtoneIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//
	// Activity Overrides
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is pinned to the action bar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured here because startRefreshSpin needs it, and a spin that was
		// requested before the menu existed starts now; without a refresh action the item is
		// removed and the field nulled so spins become no-ops.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpin();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		// Dialog 2 shows the stored track-info fields. Dialog 3 is the progress dialog, and
		// preparing it is what starts the metadata fetch, so each showDialog(3) begins a new
		// request for pendingTrackItem.
		switch (id)
		{
			case 2:
				// trackInfoView is only set by onCreateDialog(2), so the fields are filled only
				// once that dialog has been created.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View heading, line;

					// Title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Every optional field follows the same pattern: heading, rule and text become
					// visible with the text set when the value is non-empty, and all three become
					// GONE otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted rather than done at once, so it runs on a later
							// turn of the message queue after the new text has had a chance to lay
							// out; trackInfoScrollY comes from the saved state, keeping the
							// position across recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// The row was set by onContextItemSelected or restored from the saved state in
				// onCreate.
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// Files and assets get tag metadata through a MetadataListener; live streams
					// go to RemoteTrackInfoTask2 for stream status instead.
					if (!item.type.isLiveStream())
					{
						pendingTrackItem = item;
						MetadataListener callback = new MetadataListener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								// The request and the progress dialog are cleared first, so a null
								// result ends with no dialog at all.
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
								// A file that could not be read shows no dialog.
								if (metadata == null)
								{
									return;
								}
								// An empty tag title falls back to the playlist title, and the
								// stream field is blanked since files have no stream status.
								trackInfoTitle = metadata.title.length() > 0 ? metadata.title : item.title;
								trackInfoArtist = metadata.artist;
								trackInfoAlbum = metadata.album;
								trackInfoYear = metadata.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String filename = item.url;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when one is set;
								// for example folder "a" and url "b.mp3" open "a/b.mp3".
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}
								// openFd throws IOException for a missing asset or one that is
								// stored compressed, which leads to the error path below.
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch(IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								// The dialog removal and toast are posted, so they run after
								// onPrepareDialog has returned and the dialog is showing.
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Audio180252.this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.url});
						}
					}
					else
					{
						// Live streams are fetched only when the URL differs from the last failed
						// one; a repeat of the failed URL goes straight to the dialog with empty
						// metadata.
						if (isNewBadHtml(item.url))
						{
							pendingTrackItem = item;
							RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2()
							{
								@Override
								public void onTrackInfoLoaded(TrackMetadata2 metadata)
								{
									showTrackInfo(item, metadata);
								}

								// A failed read marks this URL, so the next request for it skips
								// the fetch.
								@Override
								public void onError(String url, int code)
								{
									lastBadHtml = item.url;
									showTrackInfo(item, TrackMetadata2.empty());
								}
							};
							RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.url});
						}
						else
						{
							showTrackInfo(item, TrackMetadata2.empty());
						}
					}
				}
				else
				{
					// Without a row there is nothing to fetch, so the progress dialog is taken
					// down on a later turn and an analytics error is logged.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio180252.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_SHORT).show();
							}
						});
					}
					AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		// Dialog 2 is inflated once and its view kept in trackInfoView for onPrepareDialog; the OK
		// button and cancelling both clear showingTrackInfo so onSaveInstanceState no longer
		// records it as open.
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// With a task running, cancelling stops it, drops the request and removeDialog
				// discards this ProgressDialog, so the next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists consult the manager's stored status: EXPANDED runs a new
		// expansion, SAVED reloads the file if it is at most a day old, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio180252_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Ask to load the playlist via PlaylistManager if the one on disk
				// is not older than 24 hours
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the toolbar text
		setActivityTitle(R.string.Audio180252_activity_title);

		// Inflate the music controls
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout itself declares, so the buttons below
			// are found by their own ids.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		// Play
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// Pause
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Previous
		ImageButton previous = (ImageButton) findViewById(R.id.prev);
		if (previous != null)
		{
			previous.setOnClickListener(this);
		}

		// Next
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		// Shuffle Indicator
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		// Repeat Indicator
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Set up the list view
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// recycler is used without a null check, so the layout must contain R.id.recycler.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;

		// Restore any saved state
		if (savedInstanceState != null)
		{
			// Bundle
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An unfinished fetch and an open dialog both count as track-info activity, which
			// changes the maximum playlist age passed below.
			gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsScrollToCurrent = false;

		// Try to get a handle on the current playlist
		if (!Audio180252_PlaylistManager.isLoadingOrExpanding(this))
		{
			// There is no active instance of PlaylistManager
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180252_track_types, R.array.Audio180252_track_files);

			// Whether the playlist goes through the manager depends on the track type and file
			// arrays, as judged by Playlist.isExpandable.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Take any saved playlist while track info is shown; otherwise, it must
				// be no older than 24 hours
				long lastLoadMillis = (!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
				// PlaylistManagerReceiver gets the outcome: PLAYLIST_LOADED installs the playlist
				// and PLAYLIST_NOT_LOADED starts an expansion.
				loadPlaylist(lastLoadMillis);
			}
			else
			{
				// There is no need to invoke PlaylistManager; build the playlist directly
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// The key matches the one expandPlaylist sets on its builder.
				pe.key = "Audio180252/playlist_555936_531164_180252";

				pe = pe.withTracks(
					this,
					R.array.Audio180252_track_files,
					R.array.Audio180252_track_titles,
					R.array.Audio180252_track_descriptions,
					R.array.Audio180252_track_types);

				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;

				// Here we initialize the shuffle mode with the value from our preferences
				pe.shuffleMode = getShuffleMode();

				pe.repeatMode = getRepeatMode();
				pe.className = getClass().getName();
				playlist = pe.build();

				// refreshTrackList attaches the adapter for the new playlist and restores the
				// saved scroll position.
				refreshTrackList();
			}
		}
		else
		{
			// With a saved state the flags restored from the bundle stand; a fresh start
			// recomputes them while the manager is still busy.
			if (savedInstanceState == null)
			{
				// PlaylistManager is still processing an old request
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio180252_track_types, R.array.Audio180252_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio180252_PlaylistManager.isExpanding(this))
			{
				// Indicate that PlaylistManager is at work
				startRefreshSpin();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to derive the color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys written here are the ones onCreate reads. The dialog scroll is read from the
		// live view only while the dialog is open; otherwise the key is not written and onCreate
		// falls back to 0.
		super.onSaveInstanceState(outState);

		// Save the current state to a bundle
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onPause()
	{
		// The list position is saved on every pause so refreshTrackList can scroll back to it.
		super.onPause();
		// Remember the current list position
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the task stops a late callback from trying to show a dialog on a destroyed
		// activity, and the blinker is stopped so it no longer toggles the label.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		propertyServiceBinder = null;
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless PlaylistManager is already working on it
		if (playlistExpandable && !Audio180252_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		// If we are running a sync task, cancel it
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect the service
		if (serviceBound)
		{
			// Unbinding releases the connection, but propertyServiceBinder is kept until
			// onDestroy.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is bound on every onStart, so it is unbound on every onStop.
		unbindService(cacheConnection);
		cacheServiceBinder = null;

		// Unregister the service status receiver
		if (propertyService != null)
		{
			unregisterReceiver(propertyService);
			propertyService = null;
		}

		// Unregister the ringtone receiver
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
		if (receiver != null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}

		// Clear view handles
		trackTitleView = null;
		// Cleared so the next setTrackTitleText or refreshPlaybackUi looks the views up again.
		seekBar = null;

		// Stop the refresh animation if it is running
		stopRefreshSpin();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The preference is read, but the bind below always sends player type 0, the value this
		// class writes to the service elsewhere too.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the playing service
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action with player type 0 is sent as the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		final IntentFilter service, ringtone, playlistManager;

		// Set up intent filter for the service's state broadcasts
		if (propertyService == null)
		{
			// These five actions are the ones AudioServiceReceiver checks.
			service = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			service.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			service.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			service.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			service.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			service.addCategory(Intent.CATEGORY_DEFAULT);

			propertyService = new AudioServiceReceiver();
			if (propertyService != null)
			{
				registerReceiver(propertyService, service);
			}
		}

		// Set up intent filter for the SetRingtoneService
		if (ringtoneReceiver == null)
		{
			// Ringtone results arrive as RINGTONE_SET or ERROR broadcasts.
			ringtone = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			ringtone.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			ringtone.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtone);
			}
		}

		if (receiver == null)
		{
			// Set up intent filter for the PlaylistManager
			playlistManager = new IntentFilter("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManager.addAction("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManager.addAction("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManager.addAction("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManager.addAction("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.ERROR");
			playlistManager.addCategory(Intent.CATEGORY_DEFAULT);

			receiver = new PlaylistManagerReceiver();
			if (receiver != null)
			{
				registerReceiver(receiver, playlistManager);
			}
		}

		// With no service object held yet this only disables the seek bar; onServiceConnected
		// calls it again once the service is bound.
		refreshPlaybackUi();
	}

	//
	// Options menu
	//
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored shuffle mode and the stored repeat
		// mode; an unknown repeat mode checks Off.
		if (shuffleMode != null)
		{
			SubMenu shuffle = shuffleMode.getSubMenu();
			if (shuffle != null)
			{
				MenuItem selected = shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (selected != null)
				{
					selected.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu repeat = repeatMode.getSubMenu();
			if (repeat != null)
			{
				MenuItem selected = null;
				Playlist.RepeatMode rm = getRepeatMode();

				int repeatModeId;
				switch (rm)
				{
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}

				selected = repeat.findItem(repeatModeId);
				if (selected != null)
				{
					selected.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each handled item returns true; the rest, including the shuffle entries here, fall through
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				handled = true;
				PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), propertyServiceBinder, layoutManager);
				break;

			case R.id.refresh:
				// Save the current list position
				saveListPosition();

				// Invoke the PlaylistManager
				expandPlaylist();

				// Register the button click
				getEventName();
				getString(R.string.Audio180252_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180252");
				AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.stop:
				if (propertyServiceBinder != null)
				{
					// Playback commands go through startService with the action strings the
					// service supplies, addressed to the service's own class.
					Intent stopIntent = new Intent(propertyServiceBinder.getStopAction(), null, this,
						propertyServiceBinder.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				// The text is the service's now-playing text wrapped in listening_to plus the item
				// URL when sharing it is allowed; failing that, the local current track's label;
				// failing that, the station name. A now-playing text equal to no_track counts as
				// none.
				String shareText = "";
				if(propertyServiceBinder != null && propertyServiceBinder.isPrepared())
				{
					String title = propertyServiceBinder.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = propertyServiceBinder.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, sessionId));
				}

				// Create the share intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			default:
				handled = false;
				break;
		}


		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		// A null view gives -1, which matches no case.
		int btnId = -1;
		if (view != null)
		{
			btnId = view.getId();
		}

		switch (btnId)
		{
			case R.id.stop:
				if (propertyServiceBinder != null)
				{
					Intent stopIntent = new Intent(propertyServiceBinder.getStopAction(), null, this,
						propertyServiceBinder.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.pause:
				if (propertyServiceBinder != null)
				{
					Intent pauseIntent = new Intent(propertyServiceBinder.getPauseAction(), null, this,
						propertyServiceBinder.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.play:
				if (propertyServiceBinder != null)
				{
					// The play button hands the activity's playlist to the service and starts its
					// current track, or index 0 when there is no playlist.
					propertyServiceBinder.setPlaylist(playlist);
					propertyServiceBinder.playerType = 0;
					Intent startIntent = new Intent(propertyServiceBinder.getPlayAction(), null, this,
						propertyServiceBinder.getClass());
					startIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					getEventName();
					getString(R.string.Audio180252_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180252");
				}
				break;

			case R.id.next:
				// When the service plays this list, next and previous go to the service; otherwise
				// only the local current index moves and the list redraws.
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(propertyServiceBinder.getNextAction(), null, this,
						propertyServiceBinder.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(propertyServiceBinder.getPreviousAction(), null, this,
						propertyServiceBinder.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// The shuffle indicator toggles between the two modes and shows a toast for the
				// new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat = getRepeatMode();
				// Repeat cycles Off, One track, All tracks, then Off again, with a toast at each
				// step.
				switch (repeat)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;

			default:
				// Ignore
				break;
		}
	}

	/**
	 * Sets the shuffle mode on both playlists, updates the indicator, saves the mode and
	 * shows the given message, if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String value)
	{
		// Set shuffle in current playlist
		if (playlist != null)
		{
			// The local playlist is reshuffled every time shuffle is chosen, even when it was
			// already on.
			playlist.shuffleMode = newMode;
			if(newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Get the playlist from the service
		Playlist svcPlaylist = null;
		if(propertyServiceBinder != null)
		{
			svcPlaylist = propertyServiceBinder.getPlaylist();
		}

		// Set shuffle in service playlist; reshuffle it unless it matches ours
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist != null ? (!svcPlaylist.hasSameOrder(playlist)) : true)
				{
					svcPlaylist.shuffle();
				}
			}
		}

		// Adjust the shuffle mode indicator
		updateShuffleIcon(newMode);
		SharedPreferences prefs;

		// Save the new value to shared preferences
		prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name; getShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// Display a message, if given
		if (value != null && value.length() > 0)
		{
			showToast(value);
		}
	}

	/**
	 * Sets the mode on the service through its own setter, then on the local playlist, the
	 * indicator and the REPEAT_MODE preference, and shows the given message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String value)
	{
		if (propertyServiceBinder != null)
		{
			propertyServiceBinder.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (value != null && value.length() > 0)
		{
			showToast(value);
		}
	}

	//
	// PlaylistAdapter.ItemClickListener
	//
	@Override
	public final void onItemClick(int itemIndex)
	{
		// Negative indexes are ignored; any other index starts playback of that row.
		if (itemIndex >= 0)
		{
			playTrackAt(itemIndex);
			getEventName();
			getString(R.string.Audio180252_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180252");
		}
	}

	//
	// PlaylistAdapter.ContextMenuListener
	//
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry's item id is the row index, which onContextItemSelected reads back. A row
		// without an item gets the generic title and no track-info entry, but the other entries
		// are still offered.
		if (playlist == null || !playlist.isValidIndex(itemIndex))
		{
			return;
		}

		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// isPhoneUnavailable returns true when the device reports a phone type, so the ringtone
		// entry appears only on such devices.
		if (ringtoneEnabled && isPhoneUnavailable())
		{
			menu.add(GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(GROUP_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(GROUP_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The menu item's id carries the row index and its group the action; id -1 is left to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			handled = true;
			switch (item.getGroupId())
			{
				case GROUP_SET_RINGTONE:
					// Each sound type needs write-settings access first; without it the request is
					// parked and the user is asked to open the system screen.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtoneAccess(GROUP_SET_RINGTONE, itemIndex);
						}
						else
						{
							requestWriteSettingsAccess(GROUP_SET_RINGTONE, itemIndex);
						}
					}
					break;

				case GROUP_SET_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtoneAccess(GROUP_SET_NOTIFICATION, itemIndex);
						}
						else
						{
							requestWriteSettingsAccess(GROUP_SET_NOTIFICATION, itemIndex);
						}
					}
					break;

				case GROUP_SET_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtoneAccess(GROUP_SET_ALARM, itemIndex);
						}
						else
						{
							requestWriteSettingsAccess(GROUP_SET_ALARM, itemIndex);
						}
					}
					break;

				case GROUP_SHARE:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(itemIndex);
							if (shareItem != null)
							{
								String shareText = buildTrackLabel(shareItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, StationNameResolver.resolve(this, sessionId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;

				case GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem infoItem = playlist.getItem(itemIndex);
						if (infoItem != null) {
							// Storing the row and then calling showDialog(3) makes onPrepareDialog
							// start the fetch.
							infoItem.type.isLiveStream();
							pendingTrackItem = infoItem;
							showDialog(3);
						}
					}
					break;

				case GROUP_PLAYLIST_CACHING:
					if (playlist != null)
					{
						AudioItem queuedItem = playlist.getItem(itemIndex);
						// Caching downloads with autoplay and warming downloads without; with no
						// bound cache service the same request goes out as a DOWNLOAD intent,
						// whose AUTOPLAY extra is true here and false for warming.
						if (queuedItem != null && queuedItem.isDownloadable() && !queuedItem.type.isLiveStream())
						{
							if (cacheServiceBinder != null)
							{
								cacheServiceBinder.download(queuedItem.url, false, true);
							}
							else
							{
								Intent cs = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cs.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", queuedItem.url);
								cs.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
								startService(cs);
							}

							getEventName();
							getString(R.string.Audio180252_activity_title);
							AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180252");
						}
					}
					break;

				case GROUP_PLAYLIST_WARMING:
					if (playlist != null)
					{
						AudioItem warmingItem = playlist.getItem(itemIndex);
						if (warmingItem != null && warmingItem.isDownloadable() && !warmingItem.type.isLiveStream())
						{
							if (cacheServiceBinder != null)
							{
								cacheServiceBinder.download(warmingItem.url, false, false);
							}
							else
							{
								Intent cs = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cs.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", warmingItem.url);
								cs.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
								startService(cs);
							}
						}
					}
					break;

				case GROUP_PLAYLIST_COLD:
					// Cancelling a download needs the bound service; there is no intent form for
					// it.
					if (playlist != null && cacheServiceBinder != null)
					{
						AudioItem coolingItem = playlist.getItem(itemIndex);
						if (coolingItem != null)
						{
							cacheServiceBinder.cancelDownload(coolingItem.url);
						}
					}
					break;

				case GROUP_PLAYLIST_PLAY_NOW:
					playTrackAt(itemIndex);
					getEventName();
					getString(R.string.Audio180252_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180252");
					break;

				case GROUP_PLAYLIST_ENQUEUE:
					playTrackAt(itemIndex);
					getEventName();
					getString(R.string.Audio180252_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180252");
					break;

				case GROUP_PLAYLIST_PAUSE_NOW:
					if(propertyServiceBinder != null && playlist != null)
					{
						// Pause and stop act only when the row is the current track of the list
						// the service plays, and they tell the service not to resume.
						if (playlist.isSamePlaylist(propertyServiceBinder.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							propertyServiceBinder.playerType = 0;
							propertyServiceBinder.setShouldResume(false);

							Intent pauseIntent = new Intent(propertyServiceBinder.getPauseAction(), null, this,
								propertyServiceBinder.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case GROUP_PLAYLIST_STOP_NOW:
					if(propertyServiceBinder != null && playlist != null)
					{
						if (playlist.isSamePlaylist(propertyServiceBinder.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							propertyServiceBinder.playerType = 0;
							propertyServiceBinder.setShouldResume(false);

							Intent stopIntent = new Intent(propertyServiceBinder.getStopAction(), null, this,
								propertyServiceBinder.getClass());
							startService(stopIntent);
						}
					}
					break;

				case GROUP_PLAYLIST_RESET_NOW:
					if(propertyServiceBinder != null && playlist != null)
					{
						boolean uiUpdateNeeded = false;
						// The playing row is rewound to 0 and its stored cache progress zeroed;
						// for any other row only the cache progress is reset, which needs the
						// cache service.
						if (playlist.isSamePlaylist(propertyServiceBinder.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							propertyServiceBinder.playerType = 0;
							propertyServiceBinder.setShouldResume(false);
							propertyServiceBinder.seekTo(0);
							if (cacheServiceBinder != null)
							{
								cacheServiceBinder.setProgress(playlist.getUri(itemIndex), 0);
							}
							uiUpdateNeeded = true;
						}
						else if (cacheServiceBinder != null)
						{
							// Just reset the progress of the cached item
							cacheServiceBinder.setProgress(playlist.getUri(itemIndex), 0);
							uiUpdateNeeded = true;
						}

						if (uiUpdateNeeded)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case GROUP_PLAYLIST_DELETE_NOW:
					if (playlist != null)
					{
						// Deletion goes to the bound cache service, or as a DELETE intent when
						// none is bound.
						AudioItem deletingItem = playlist.getItem(itemIndex);
						if (deletingItem != null)
						{
							if (cacheServiceBinder != null)
							{
								cacheServiceBinder.deleteItem(deletingItem.url);
							}
							else
							{
								Intent ds = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								ds.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", deletingItem.url);
								startService(ds);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Parks the request and asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles; Cancel or dismissing the
	 * dialog clears the parked request.
	 */
	private void requestWriteSettingsAccess(final int ident, final int index)
	{
		pendingRingtoneType = ident;
		pendingRingtoneIndex = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							final String PACKAGE_URI_STRING = "package:com.mivorio.dev531164.app555936";
							Intent ringtoneSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							ringtoneSettings.setData(Uri.parse(PACKAGE_URI_STRING));
							startActivityForResult(ringtoneSettings, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
			});
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE. With it the sound is set at once and the parked request
	 * cleared; without it a rationale dialog or the system prompt is shown, using the group id as
	 * the request code so onRequestPermissionsResult knows which sound to set.
	 */
	private void requestRingtoneAccess(final int ident, final int index)
	{
		pendingRingtoneType = ident;
		pendingRingtoneIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio180252.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRingtoneType = -1;
									pendingRingtoneIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ident);
			}
		}
		else
		{
			switch (ident)
			{
				case GROUP_SET_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_SET_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_SET_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The result carries only the group, so the row comes from the parked index; the parked
		// request is cleared on every path, granted or not.
		switch (requestCode) {
			case GROUP_SET_RINGTONE:
				// Received permission result for ringtone options
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_SET_NOTIFICATION:
				// Received permission result for notification options
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_SET_ALARM:
				// Received permission result for alarm options
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	//
	// AudioActivity implementation
	//
	private void playTrackAt(int itemIndex)
	{
		// Moves the local current index, then, if the adapter has an item at that index and the
		// service is known, hands the playlist to the service and starts that index. Without a
		// bound service it binds again with the play intent so onServiceConnected refreshes the
		// screen; otherwise the screen refreshes now.
		if(playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;

		if(item != null && propertyServiceBinder != null)
		{
			propertyServiceBinder.setPlaylist(playlist);
			propertyServiceBinder.playerType = 0;
			propertyServiceBinder.setShouldResume(false);

			Intent playIntent = new Intent(propertyServiceBinder.getPlayAction(), null, this, propertyServiceBinder.getClass());
			playIntent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);
			// Nulling the title view makes refreshPlaybackUi write the new now-playing text.
			trackTitleView = null;

			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Settings.System.canWrite exists only from API 23, which the version check guards.
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			// On API < 23, no special permission is required
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Builds a playlist carrying only key, modes and class name, stores it in the manager's static
	 * slot, and starts the manager with the resource array ids to fill it and the file to save it
	 * to; the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent load = new Intent("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio180252_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio180252/playlist_555936_531164_180252";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = this.getClass().getName();

		Audio180252_PlaylistManager.setCurrentPlaylist(pe.build());
		load.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180252_track_files);
		load.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180252_track_titles);
		load.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180252_track_descriptions);
		load.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180252_track_types);
		load.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180252_playlist.json");
		load.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(load);

		// Display the refresh animation
		startRefreshSpin();
	}

	/**
	 * The adapter is created once and later only handed the new playlist. The list scrolls back to
	 * the row saved by saveListPosition, or row 0 when nothing was saved.
	 */
	private void refreshTrackList()
	{
		if (recycler != null)
		{
			if(recycler.getAdapter() == null)
			{
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180252));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int saved = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(saved);
				}
			}

			if (needsScrollToCurrent && playlist != null && propertyServiceBinder != null) {
				boolean isExistingPlaylist = playlist.isSamePlaylist(propertyServiceBinder.getPlaylist());

				// Starts the first track when the service is stopped, or when it is paused on a
				// different playlist.
				if(propertyServiceBinder.isStopped() ||
					(propertyServiceBinder.isPaused() && !isExistingPlaylist)) {
					playTrackAt(0);
				}
				needsScrollToCurrent = false;
			}
		}
	}

	/**
	 * The seek bar is live only when the service plays this playlist. With a prepared player, max,
	 * progress and both time labels come from the service, where -1 means unknown and shows as
	 * 0:00; a playing player also schedules progressUpdater one second later.
	 */
	private void refreshPlaybackUi()
	{
		// Get the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (propertyServiceBinder != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (propertyServiceBinder.isPrepared())
				{
					seekBar.setMax(propertyServiceBinder.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitleText(propertyServiceBinder.getNowPlayingText());
					}

					int position = propertyServiceBinder.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = propertyServiceBinder.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (propertyServiceBinder.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh. Only user drags seek, and only while
				// this playlist is playing; the time label follows a user drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								if (fromUser && propertyServiceBinder != null)
								{
									if (isPlayingThisPlaylist())
									{
										propertyServiceBinder.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						});

				updatePlayPauseButtons(propertyServiceBinder.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		// Looked up lazily and cached; if the layout lacks the view the text is dropped.
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String string)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}

	/**
	 * PLAYLIST_MODE is read with SEQUENTIAL as default, so once preferences open the result is
	 * never null and the fallbacks below apply only when getPrefs returns null. valueOf throws for
	 * a stored name that is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode sm = null;

		// Consult our shared preferences first
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			sm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (sm == null)
		{
			// There was no saved preference, so consult the current in-use playlist
			if (playlist != null)
			{
				sm = playlist.shuffleMode;
			}
			else
			{
				// We don't have a playlist; consult the propertyServiceBinder, if available
				if (propertyServiceBinder != null)
				{
					sm = propertyServiceBinder.getShuffleMode();
				}
				else
				{
					sm = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return sm;
	}

	/**
	 * Same lookup as getShuffleMode for REPEAT_MODE with OFF as default; valueOf throws for a
	 * stored name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode rm = null;

		// Consult our shared preferences first
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}

		if (rm == null)
		{
			// There was no saved preference, so consult the current in-use playlist
			if (playlist != null)
			{
				rm = playlist.repeatMode;
			}
			else
			{
				// We don't have a playlist; consult the propertyServiceBinder, if available
				if (propertyServiceBinder != null)
				{
					rm = propertyServiceBinder.getRepeatMode();
				}
				else
				{
					rm = Playlist.RepeatMode.OFF;
				}
			}
		}
		return rm;
	}

	/**
	 * Opened by a fixed name, so anything using that name shares these mode settings, unlike
	 * getPreferences, which keeps the list position per activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * NO_POSITION, for example when no row is fully visible, is stored as 0. The player state and
	 * current track are stored only when a playlist exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Needs mounted external storage and a valid row that is not a live stream. A ringtone, unlike
	 * a notification or alarm sound, also needs isPhoneUnavailable to be true; the work is then
	 * handed to SetRingtoneService with the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtone(int index, int settingMask)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if(item.type.isLiveStream())
					{
						// settingMask is always one of the three RingtoneManager types here, so
						// getRingtoneTypeLabel does not throw.
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(settingMask)),
							Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						if(isPhoneUnavailable() || settingMask != RingtoneManager.TYPE_RINGTONE)
						{
							// Create the SetRingtoneService.
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtone.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", settingMask);
							startService(setRingtone);
						}
						else
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(settingMask)),
				Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Compares playlists, not playback state: a paused or stopped service that holds the same list
	 * still counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (propertyServiceBinder != null &&	// Playback service is available
			playlist != null &&                    	// App has a playlist
			playlist.isSamePlaylist(propertyServiceBinder.getPlaylist()));                // Playlist is same as service playlist
	}

	/**
	 * Returns true when the telephony manager reports any phone type other than PHONE_TYPE_NONE,
	 * and also when no manager is available.
	 */
	private boolean isPhoneUnavailable()
	{
		boolean unavailable = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null)
		{
			unavailable = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return unavailable;
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int settingMask)
	{
		String result;
		switch(settingMask)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + settingMask);
		}
		return result;
	}

	/**
	 * Swaps the refresh item's view for a progress layout. Before the menu exists the request is
	 * recorded in startProgressWhenReady for onCreateOptionsMenu to honour.
	 */
	private void startRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing startProgressWhenReady as well stops a spin that is still waiting for the menu from
	 * starting later.
	 */
	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to read Audio180252_playlist.json, passing the maximum age in milliseconds;
	 * onCreate passes 0 while track info is involved and a day otherwise, onRestart always a day.
	 */
	private void loadPlaylist(long lastLoadMillis)
	{
		// Ask to load the playlist via PlaylistManager
		Intent load = new Intent(
			"com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.action.LOAD", null,
			this, Audio180252_PlaylistManager.class);
		load.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180252_playlist.json");
		load.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", lastLoadMillis);
		startService(load);
	}

	/**
	 * The playlist travels through the manager's static setter, not the intent; load, expand and
	 * save all use the same file name.
	 */
	private void savePlaylistToFile()
	{
		Intent save = new Intent(
			"com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.action.SAVE", null,
			this, Audio180252_PlaylistManager.class);
		save.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180252_playlist.json");
		Audio180252_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 *  Shows pause while this playlist is playing and play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Only count as playing when the service plays this playlist
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// Initialize play button
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Initialize pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it themeColor; off, and any other value,
	 * sets the shuffle drawable tinted accentColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One-track swaps in the repeat-one drawable; all-tracks and off use the repeat drawable and
	 * differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reapplies both indicators from the stored modes, used after a connection or a new playlist.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Leaves the time label visible, since the blinker may stop in the middle of a cycle with the
	 * label hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, and shows 0:00 even when the bar is
	 * missing.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isCachedFileAvailable(AudioCacheService cacheServiceBinder, String url)
	{
		// True only with a cache service, a non-empty URL and an existing file at the
		// service's path.
		return cacheServiceBinder != null && url != null && url.length() > 0
			&& new File(cacheServiceBinder.getPath(url)).exists();
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track
	 * and playback state when the service plays the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With a service playlist present: when it is not the activity's playlist but
		// isSamePlaylist with the new one, the new playlist takes over the service's current
		// track. The player state is copied in either case, and then the service gets the new
		// playlist.
		if (propertyServiceBinder != null && newPlaylist != null)
		{
			Playlist current = propertyServiceBinder.getPlaylist();
			if (current != null)
			{
				Playlist.beginComparison();
				if (!current.equals(playlist))
				{
					// A service list that is not isSamePlaylist with the new one is left in place, and
					// nothing is handed to the service.
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = current.getCurrentIndex();
					// For example, if the service's index 4 no longer holds the item the service
					// reports as current, the item is looked up in the new playlist, then its URL;
					// an index that fails isValidIndex leaves the new playlist's current index as
					// it was.
					if (index == -1 || !AudioItem.sameTrack(current.getItem(index), propertyServiceBinder.getCurrentItem()))
					{
						AudioItem currentItem = propertyServiceBinder.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = propertyServiceBinder.getState();
			}
			propertyServiceBinder.setPlaylist(newPlaylist);
			propertyServiceBinder.playerType = 0;
		}
	}

	/**
	 * Builds "title (artist, album, year)" from only the present parts and appends the URL when
	 * the item allows sharing it; an untitled item uses its URL or nothing. For example title
	 * "Song", no artist, album "A" and year "Y" give "Song (A, Y)". The result always goes through
	 * listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String metadata = title + " (";
					if (hasArtist) {
						metadata += artist;
						if (hasAlbum) {
							metadata += ", " + album;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasAlbum) {
						metadata += album;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}
					title = metadata + ")";
				}
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.url;
				}
			} else {
				title = item.url;
				if (title != null && title.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}
			trackLabel = title;
		}

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * False for null and for the URL of the last failed fetch.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * statusText records the text even when the view is missing, so it is still saved and shown
	 * again from onCreate.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one showing instead of queuing
	 * another.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Used by the stream metadata callbacks; the work is posted to uiHandler. Empty metadata,
	 * compared by identity with TrackMetadata2.empty(), shows only the item title; otherwise the
	 * song title follows after a blank line and the stream status lines fill the shoutcast field.
	 * Artist, album and year are blanked for streams.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if(uiHandler != null) {
			final AudioItem showItem = item;
			final TrackMetadata2 showMetadata = metadata;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if(showMetadata == null || showMetadata == TrackMetadata2.empty()) {
						trackInfoTitle = showItem.title;
						trackInfoShoutcast = "";
					}
					else {
						String nl = System.getProperty("line.separator");
						if(showMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = showItem.title + nl + nl + showMetadata.getSongTitle();
						}
						else {
							trackInfoTitle = showItem.title;
						}
						String onlineText = (showMetadata.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
						trackInfoShoutcast = onlineText + nl +
								getString(R.string.metadata_current_listeners,
										Integer.valueOf(showMetadata.currentListeners),
										Integer.valueOf(showMetadata.uniqueListeners)) + nl +
								getString(R.string.metadata_peak_listeners,
										Integer.valueOf(showMetadata.peakListeners)) + nl +
								getString(R.string.metadata_max_listeners,
										Integer.valueOf(showMetadata.maxListeners)) + nl +
								getString(R.string.metadata_bitrate,
										Integer.valueOf(showMetadata.bitrate));
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = showItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// After a failed fetch lastBadHtml equals this URL, so the event records which
					// path led to the dialog.
					if (isNewBadHtml(showItem.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

    /*
     * Classes to implement broadcast receivers
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // Ignore events if the current playlist is different than the media service's playlist
                return;
            }

            if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps)
                {
                    // Preparing shows the new title and the pause button and resets the time
                    // display, so the old track's position does not linger.
                    case Preparing:
                        if(propertyServiceBinder != null) {
                            setTrackTitleText(propertyServiceBinder.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts the progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Refresh the list to show the new state
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped a real title is blanked,
				// except when the display already shows no_track, in which case the new text is
				// written.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if(propertyServiceBinder != null && propertyServiceBinder.getState() == AudioService.PlaybackState.Stopped) {
						// While stopped, clear the display instead
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitleText(text);
            } else if("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
                // Don't care about this at this point, so ignore
            } else if("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to report
            }
            else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to report
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with the stored modes, sync it
     * into the service and redraw; LOADED also saves it back and refreshes the playback UI.
     * NOT_LOADED falls back to an expansion, and an ERROR with ERROR_EXPANDING stops the refresh
     * spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService stays true only with a non-null binder whose playlist is absent or
                // isSamePlaylist with ours. The setPlaylist call below relies on that.
                if (propertyServiceBinder == null
                    || propertyServiceBinder.getPlaylist() != null && !propertyServiceBinder.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Read through the manager's static getter, the same slot that setCurrentPlaylist
                // fills.
                Playlist loaded = Audio180252_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylistToFile();
                    if (updateService)
                    {
                        propertyServiceBinder.setPlaylist(playlist);
                        propertyServiceBinder.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this list resumes the blinking that the refresh does not
                    // start.
                    if (propertyServiceBinder != null && isPlayingThisPlaylist()
                        && propertyServiceBinder.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same test as for LOADED: the service is handed the list only if it is bound and
                // has no list or the same list.
                if (propertyServiceBinder == null
                    || propertyServiceBinder.getPlaylist() != null && !propertyServiceBinder.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio180252_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        propertyServiceBinder.setPlaylist(playlist);
                        propertyServiceBinder.playerType = 0;
                    }
                }
                // The spin stops even when no playlist came back.
                stopRefreshSpin();
            }
            else if ("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev531164.app555936.Audio180252.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Classes to implement service connections
     */

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object, which is read here and kept
            // until onDestroy.
            propertyServiceBinder = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service that is already paused starts the blinking at once, since no state
            // broadcast will arrive for it.
            if (propertyServiceBinder.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Synchronize our playlist with the service's playlist
            if (playlist != null && propertyServiceBinder != null) {
                // A non-empty service list that isSamePlaylist with ours replaces ours, so both
                // share one object; a different non-empty list is left alone; an empty or absent
                // one is filled with ours.
                Playlist nowPlaying = propertyServiceBinder.getPlaylist();
                if(nowPlaying != null && nowPlaying.size() != 0) {
                    if(playlist.isSamePlaylist(nowPlaying)) {
                        playlist = nowPlaying;
                        propertyServiceBinder.playerType = 0;
                        propertyServiceBinder.setShouldResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                } else {
                    // No data, initialize the playlist of the service
                    propertyServiceBinder.setPlaylist(playlist);
                    propertyServiceBinder.playerType = 0;
                    propertyServiceBinder.setShouldResume(false);
                }
                if(needsScrollToCurrent) {
                    playTrackAt(0);
                    needsScrollToCurrent = false;
                }
            }

            // Adjust the modes for the current playlist
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheServiceBinder = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

			// Asks the cache service to save under Audio180252_cache.dat, then starts the
			// reconcile task, which reads the activity's fields through owner on a background
			// thread.
			cacheServiceBinder.queueSave("Audio180252_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio180252.this;
			cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the label, so two runs make one blink.
            if (currentTimeView != null) {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // Reschedules itself every second while the service reports playing, so it stops on
            // its own once playback does. Position -1 goes to the bar as it is and shows as 0:00.
            if (propertyServiceBinder != null)
            {
                if (seekBar != null)
                {
                    int mpPos = propertyServiceBinder.getPosition();
                    if(mpPos != -1) {
                        seekBar.setProgress(mpPos);
                        setCurrentTimeText(TimeFormatter.format(mpPos));
                    } else {
                        seekBar.setProgress(mpPos);
                        setCurrentTimeText("0:00");
                    }

                    if (propertyServiceBinder.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * Brings the cache states of the playlist's items in line with the player and the
	 * cached files, then refreshes the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * service fields through it.
         */
        Audio180252 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged;
            AudioCacheService cacheServiceBinder = owner.cacheServiceBinder;
            if (owner.playlist != null && cacheServiceBinder != null) {
                boolean storageReadable = NetworkUtils.isStorageReadable();
                boolean storageWritable = NetworkUtils.isStorageWritable();
                if (owner.propertyServiceBinder != null) {
                    boolean playingThisList = owner.playlist.isSamePlaylist(owner.propertyServiceBinder.getPlaylist());
                    // With another list playing, currentPlaying is AudioItem.empty(); every use of
                    // currentMatch below is also guarded by playingThisList.
                    AudioItem currentPlaying = playingThisList ? owner.propertyServiceBinder.getCurrentItem() : AudioItem.empty();
                    int total = owner.playlist.size();
                    cacheChanged = false;
                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean currentMatch = item.isSameTrack(currentPlaying);
                            if (cacheServiceBinder.contains(itemUrl)) {
                                // When storageReadable is false, every cached item loses its
                                // cached flag. Otherwise, only items whose file is missing lose it.
                                CacheItem cacheItem = cacheServiceBinder.getItem(itemUrl);
                                // A cached item whose file is gone is no longer cached
                                if (cacheItem.cached && !(storageReadable && owner.isCachedFileAvailable(cacheServiceBinder, itemUrl))) {
                                    cacheServiceBinder.setCached(itemUrl, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With storage writable, items still QUEUED start downloading, provided they
                                // are cacheable and not live.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheServiceBinder.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisList || !currentMatch)) {
                                    cacheServiceBinder.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Runs for the current row whether or not the cache lists it.
                            if (playingThisList && currentMatch) {
                                if (owner.propertyServiceBinder.isPlaying()) {
                                    if (owner.propertyServiceBinder.isStreaming()) {
                                        cacheServiceBinder.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        cacheServiceBinder.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (owner.propertyServiceBinder.isPaused()) {
                                    cacheServiceBinder.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int total = owner.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (cacheServiceBinder.contains(itemUrl)
                                && cacheServiceBinder.getItem(itemUrl).cached
                                && !(storageReadable && owner.isCachedFileAvailable(cacheServiceBinder, itemUrl))) {
                                cacheServiceBinder.setCached(itemUrl, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheServiceBinder;
                }
                cacheChanged = false;
            }
            // Boxed for onPostExecute; true means at least one state or flag changed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task or a run with no change leaves the list as drawn.
            if (!isCancelled() && cacheChanged.booleanValue() && owner.recycler != null) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Lowercases the activity type, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

}
