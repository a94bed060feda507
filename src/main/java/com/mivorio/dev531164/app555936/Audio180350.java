/*
 * Shows one track list and drives playback of it through a bound AudioService, with a bound
 * AudioCacheService tracking downloaded copies of tracks. The list is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by Audio180350_PlaylistManager,
 * which replies through broadcasts that PlaylistManagerReceiver turns into a new `playlist` field.
 * onStart binds both services and registers the receivers, and onStop unbinds and unregisters
 * them, so the service fields may be null at any time and nearly every path checks them first.
 * Play, pause, seek and track changes are sent to the service as intents, and its state broadcasts
 * come back to update the title, seek bar and buttons. Repeat and shuffle modes persist in a
 * shared preferences file. Track details are fetched behind progress dialog 3 and shown in dialog
 * 2, and ringtone-type sounds are set after a write-settings and storage permission flow that
 * remembers its target in pendingGroup and pendingTrack.
 */
package com.mivorio.dev531164.app555936;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio180350 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean firstRun = true;
	/**
	 * A single helper shared by every instance of this activity; shouldShowAds asks it whether ads
	 * are enabled, passing "none".
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	/**
	 * Set only when applyThemeColors(int, int) receives a background other than -1; it is then
	 * painted on the music_controls layout.
	 */
	private int controlsColor;

	/**
	 * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
	 * is saved as "StatusText", and it is compared with the no_track string to decide whether a
	 * stop should blank the title.
	 */
	private String statusText;

	/**
	 * Starts at -1 and is passed to StationNameResolver.resolve to build a fallback share text
	 * when no track text is available.
	 */
	int mediaId = -1;

	/**
	 * When true, the next refreshList or audio service connection starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean pendingPlay;

	/**
	 * True when the list goes through the playlist manager. It decides whether onCreate loads or
	 * builds the list, whether onRestart reloads it, and whether onStop saves it. It is kept
	 * across recreation as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retaining;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item that hosts the refresh spinner. It is null before the options menu exists and
	 * whenever needRefresh removed the refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
	 * show the spinner once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is set for expandable lists and
	 * kept across recreation as "NeedRefreshAction".
	 */
	private boolean needRefresh;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener pendingAdapter;

	/**
	 * The list shown by the adapter. After the audio service connects with the same list, this
	 * becomes the service's own Playlist object, so index changes made by the service show here
	 * too.
	 */
	private Playlist playlist;

	/**
	 * The seek bar is looked up again on each updateSeekBar call and dropped in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up lazily. playTrack and onStop set it back to null so the next updateSeekBar fetches
	 * the now-playing title again.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Pending group and track when requesting permission
	private int pendingGroup = -1;
	/**
	 * Group 1, 2 and 3 select ringtone, notification and alarm in setSoundWithPermission. The
	 * group also serves as the permission request code. -1 in both fields means no request is
	 * waiting.
	 */
	private int pendingTrack = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;

	// Track Info dialog
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
	 * its scroll offset is read in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * A live-stream url whose info fetch failed with code -1 or -3. isNewHtml rejects this url, so
	 * the next info request skips the network. It is kept across recreation as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog restores it after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched. It is saved in instance state, so a recreated activity
	 * knows a fetch was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch currently running for dialog 3. Cancelling the progress dialog or destroying the
	 * activity cancels it, and each completion path sets it back to null.
	 */
	Cancelable trackInfoTask;

	// Cached Toast
	private Toast toast = null;

	// Primary and secondary colors of toolbar
	private int primaryColor = -536870913;
	/**
	 * Both colors are recomputed by applyThemeColors(int), which onCreate calls last. The shuffle
	 * and repeat indicators use primaryColor for an active mode and secondaryColor for an inactive
	 * one.
	 */
	private int secondaryColor = -536870913;

	// State variables
	private boolean audioBindRequested = false;
	/**
	 * These flags gate the matching context menu entries and actions. Ringtone, notification and
	 * alarm start disabled and share starts enabled; nothing shown here changes them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Toggled on every tick of repeatingTimer so the current time blinks while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed. Track info results are posted through it before
	 * dialogs are changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded once in onCreate; it stays -1 when no display is returned.
	 */
	private int rotation = -1;

	// Playlist
	private Playlist.RepeatMode getRepeatMode() {
		// Looks for the mode in the shared preferences file first. It falls back to the local
		// list, then the service, then OFF only when getPrefs returns null.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The default name keeps mode non-null whenever prefs exist. A stored string that is
			// not a RepeatMode constant makes valueOf throw IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the
	 * default and last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Display mode
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and any other value show the shuffle icon in the inactive color. SHUFFLE only
		// recolors the button with the active color and keeps whatever drawable it already has.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE. The service's list is shuffled
	 * as well only when hasSameOrder does not match it to the local playlist, so one list is not
	 * shuffled twice. The mode is committed to preferences so getShuffleMode returns it next time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		} else {
			activePlaylist = null;
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			// Example: after onServiceConnected adopted the service's list, both references are
			// one object that was just shuffled above. The hasSameOrder check exists to stop such
			// a list from being reshuffled here.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !activePlaylist.hasSameOrder(playlist))) {
				activePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences.Editor edit;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this returns
				// the new mode.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
	 * in the active color, and ALL_TRACKS shows the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local list, the indicator and the
	 * "REPEAT_MODE" preference. The toast appears only for a non-empty message: onClick passes
	 * one, while the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences.Editor edit;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its `which` argument. Dismissing
	 * with back or an outside touch calls cancelListener instead, so callers reset their pending
	 * state in both places.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
						   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener);

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The pause button shows only when the service is playing and its list is this activity's
	 * list. Example: while the service plays another list, isMine is false and the play button
	 * stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean isMine = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isMine) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isMine) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null url and for the one url remembered in lastBadHtml; any other url
	 * counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The target is stored first because the rationale dialog callback and
	 * onRequestPermissionsResult read pendingGroup and pendingTrack later. When storage permission
	 * is already granted, the sound is set at once and both fields are reset.
	 */
	private void setSoundWithPermission(int group, int track) {
		pendingGroup = group;
		pendingTrack = track;

		// checkSelfPermission and requestPermissions go through the support library, so this works
		// on pre-Marshmallow devices too.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The group number is the request code, so
								// onRequestPermissionsResult maps case 1, 2 or 3 back to the
								// ringtone type.
								ActivityCompat.requestPermissions(
										Audio180350.this,  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// No rationale is needed, so the system prompt is requested directly. The same
				// group-as-request-code rule applies.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
			}
		} else {
			// Groups other than 1, 2 and 3 set nothing but still clear the pending target.
			switch (group) {
				case 1:
					setSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingGroup = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * One Toast object is created on first use and reused. Each call replaces its text before
	 * showing it, and null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Opens the system screen for modifying settings, with request code 50. onActivityResult
	 * checks canWriteSettings again and continues with setSoundWithPermission if the pending
	 * target survived.
	 */
	private void requestWriteSettingsPermission(int group, int track) {
		pendingGroup = group;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open for this application.
						intent.setData(Uri.parse("package:com.mivorio.dev531164.app555936"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingTrack = -1;
			}
		});
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}


	/**
	 * A primary of -1 means the foreground color comes from the text color of the toolbar_theme
	 * attribute. If that attribute is missing, primaryColor keeps its previous value.
	 * secondaryColor is the theme's inactive color for primaryColor, or primaryColor itself when
	 * no theme id exists.
	 */
	private void applyThemeColors(int primary) {

		if (primary == -1) {
			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		} else {
			primaryColor = primary;
		}

		// Secondary starts equal to primary so indicators still get a color when the toolbar theme
		// attribute resolves to 0.
		secondaryColor = primaryColor;
		int secondaryThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (secondaryThemeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, secondaryThemeId), primaryColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView label = (TextView) findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(primaryColor);
		}

		label = (TextView) findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(primaryColor);
		}

		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		label = (TextView) findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream, and that a ringtone has a phone radio behind
	 * it. Each failure shows its own long toast. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the ringtone type.
	 */
	private void setSound(int track, int type) {

		// Check for external storage
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// soundTypeName throws for types other than alarm, notification and
						// ringtone; every caller shown passes one of those three RingtoneManager
						// constants.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds pass this check on devices without one.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * A background of -1 leaves the control bar color alone, while the foreground, including -1,
	 * goes to the one-argument overload for theme lookup.
	 */
	@Override
	protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Moves the local cursor first; playback starts only when the adapter has an item at the
	 * position and the service is bound. The service gets this list and the TRACK_INDEX extra. If
	 * the connection is gone, binding again leads to onServiceConnected, which calls
	 * updateSeekBar; otherwise the seek bar updates right away.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		// recycler is assigned in onCreate, and this cast assumes the adapter is the
		// PlaylistAdapter that refreshList installs.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setShouldResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio180350.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the following updateSeekBar call setTrackTitle
			// with the service's now-playing text.
			titleView = null;
			// audioBindRequested is set before binding so onStart does not bind a second time
			// before the connection callback arrives.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * statusText is kept even when the view is missing, so a later save or stop check still sees
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private String soundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Always returns "audio_event": the category "Audio" is lowercased to "audio" and "_event" is
	 * appended. Callers discard the result.
	 */
	private static String trackEventName() {
		String category = "Audio";
		String name;
		category = category.toLowerCase();
		name = category + "_event";
		return name;
	}

	/**
	 * Dispatches on the view id. Play, pause and stop are sent to the service as intents. Previous
	 * and next go to the service only when it is playing this list; otherwise they just move the
	 * local cursor. The two indicators cycle the shuffle and repeat modes.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}
		int id = view.getId();

		if (id == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio180350.this, audioService.getClass());
				// Without a playlist the service is told to start at index 0.
				intent.putExtra("com.mivorio.dev531164.app555936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
				startService(intent);
				trackEventName();
				getString(R.string.Audio180350_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180350");
			}

		} else if (id == R.id.pause) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio180350.this, audioService.getClass());
				startService(intent);

			}
		} else if (id == R.id.stop) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio180350.this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {

			// isPlayingThisPlaylist also checks that audioService is non-null, so dereferencing it
			// here is covered.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio180350.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Only the highlighted row moves; nothing plays until the user presses play.
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {

			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio180350.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {

			// Shuffle flips between the two modes, and each switch to SHUFFLE reshuffles through
			// setShuffleMode.
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
			// time.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON file, accepting it if it is no older than
	 * maxAgeMillis. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.action.LOAD", null, this, Audio180350_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180350_playlist.json");
		// onCreate passes 0 while a track info dialog is showing or being fetched, and one day
		// otherwise; onRestart always passes one day.
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected decodes both. Invalid positions produce no menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info, group 6, is offered only when the row has an item; the other entries
			// depend on the enable flags alone.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone needs both its flag and a phone radio, matching the check setSound makes again
		// later.
		if (ringtoneEnabled && hasCellRadio()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio180350_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The "none" argument is passed unchanged to the shared helper.
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds a descriptor for the list with the stored shuffle and repeat modes and puts it in the
	 * manager's static slot. It then sends the resource array ids so the manager expands the
	 * tracks and saves the result. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio180350_PlaylistManager.class);
		Playlist.PlaylistExpander brew = new Playlist.PlaylistExpander(this);
		brew.key = "Audio180350/playlist_555936_531164_180350";
		brew.expandMode = Playlist.ExpandMode.AUTOMATIC;
		brew.shuffleMode = getShuffleMode();
		brew.repeatMode = getRepeatMode();
		brew.className = getClass().getName();
		// The descriptor is stored before the intent is sent, and the PLAYLIST_EXPANDED handler
		// reads the result back through getCurrentPlaylist.
		Audio180350_PlaylistManager.setCurrentPlaylist(brew.build());
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILES_RES_ID", R.array.Audio180350_track_files);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio180350_track_titles);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio180350_track_descriptions);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio180350_track_types);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180350_playlist.json");
		// With this flag set, the expanded list is written to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Installs the adapter on first use and otherwise hands it the current list. It then scrolls
	 * to the row saved by saveListPosition and resolves any pending play request. Calls made
	 * before the audio service connects leave pendingPlay set for onServiceConnected.
	 */
	private void refreshList() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio180350));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is a file private to this activity, separate from the shared file
			// that getPrefs returns.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int ix = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(ix);
				}
			}
			// pendingPlay is cleared whenever a list and a service are present, even when the play
			// condition below is false.
			if (pendingPlay && playlist != null && audioService != null) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts only when the service is stopped, or paused on some other list; a
				// list already paused here is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}
				pendingPlay = false;
			}
		}
	}

	/**
	 * The shared file that holds the REPEAT_MODE and PLAYLIST_MODE keys.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev531164.app555936.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Finishes a live-stream fetch. It clears the task and pending item at once, then on the
	 * handler closes progress dialog 3, fills the track info fields and opens dialog 2. Artist,
	 * album and year are always blank on this path.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata2 metadata) {

		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			final TrackMetadata2 info = metadata;
			final AudioItem current = item;

			// All dialog and field changes happen inside the posted runnable, so the callback
			// thread only touches trackInfoTask and pendingItem directly.
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3);

					// Null, or the same object that TrackMetadata2.empty() returns (compared by
					// reference), gives a title-only dialog with no stream section.
					if (info == null || info == TrackMetadata2.empty()) {
						trackInfoTitle = current.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title "Radio" and song "Tune" give "Radio", a blank line,
						// then "Tune"; with no song title only "Radio" is shown.
						String nl = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = current.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = current.title;
						}
						// Builds five lines: online or offline, current and unique listeners,
						// peak, maximum, and bitrate, joined by the platform line separator.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = current.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the url was the one remembered as
					// failed.
					if (isNewHtml(current.url)) {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		} else {
			hasPermission = true;
		}
		return hasPermission;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasCellRadio() {
		boolean hasRadio;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null) {
			hasRadio = true;
		} else {
			int phoneType = manager.getPhoneType();
			hasRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasRadio;
	}

	/**
	 * True only when the service is bound, a local list exists and the service holds the same list
	 * by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * If the options menu is not built yet, the request is recorded in startProgressWhenReady and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any deferred request too, so a menu built after this shows no spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Puts the current list in the manager's static slot and asks it to write
	 * "Audio180350_playlist.json"; the PLAYLIST_SAVED reply is accepted without action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.action.SAVE", null, this, Audio180350_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.FILENAME", "Audio180350_playlist.json");
		Audio180350_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				// Called before the equals check on the service's list, as Playlist's comparison
				// setup.
				Playlist.beginComparison();
				if (!activePlaylist.equals(playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						// The service is playing some other list, so the new list is not given to
						// the service.
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is searched in the new list, first as an item and
					// then by url.
					int ix = activePlaylist.getCurrentIndex();
					// Example: the service's index is 3 but its current item now sits at row 5 of
					// the new list, so indexOf returns 5 and row 5 becomes current.
					if (ix == -1 || !AudioItem.sameTrack(activePlaylist.getItem(ix), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							ix = newPlaylist.indexOf(item);
							if (ix == -1) {
								ix = newPlaylist.indexOfUri(item.url);
							}
						} else {
							ix = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(ix)) {
						newPlaylist.setCurrentIndex(ix);
					}
				}
				// The new list takes the service's playback state so rows can draw as playing or
				// paused.
				newPlaylist.playerState = audioService.getState();
			}
			// With no active list in the service, the new list is handed over directly without
			// index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Enables the seek bar only while the service plays this list. Once the track is prepared, it
	 * sets the maximum to the duration, fills progress and both time labels (-1 shows as "0:00"),
	 * and starts the once-per-second seekUpdater while playing. It also installs the drag listener
	 * and syncs the play and pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				// Before preparation there is no duration, so only the progress is reset to 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// seekUpdater posts itself again each second for as long as the service
						// reports it is playing.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek; programmatic setProgress calls arrive with
						// fromUser false and are ignored. The time label follows the drag even
						// when the service plays another list.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// For other lists or without a service the bar is disabled and the labels are left
				// as they are.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Records the first fully visible row, using 0 when none is fully visible, in the activity's
	 * private preferences. When a list exists it also records its player state and current index.
	 * refreshList reads "listIndex" back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int ix = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (ix == -1) {
				ix = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", ix);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate fetch progress. Each is built
	 * once and reused until removeDialog drops it, and onPrepareDialog fills its contents on every
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

			case 2:

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so onSaveInstanceState
							// stops capturing the dialog's scroll offset.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:

				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling does nothing unless a fetch is running. Removing dialog 3
						// makes the next showDialog(3) build a fresh one, whose onPrepareDialog
						// starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Request 50 returns from the write-settings screen started by requestWriteSettingsPermission.
	 * The result code is ignored and the permission is checked directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Both values stay -1 if the request dialog was dismissed; only a surviving
					// target continues to the storage-permission step.
					if (pendingGroup != -1 && pendingTrack != -1) {
						setSoundWithPermission(pendingGroup, pendingTrack);
					}
				} else {
					pendingGroup = -1;
					pendingTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when its field is non-empty, and hides all three
	 * otherwise. For dialog 3, preparing the dialog starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (label != null) {
					// An empty title falls back to the track_has_no_title string instead of hiding
					// the title section.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						label.setText(trackInfoTitle);
					} else {
						label.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				label = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				label = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				label = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				label = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (label != null) {
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text is laid
						// out; scrolling before layout would have no content height to scroll
						// into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (label != null) {
						label.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {

			// Chooses one of three fetches. Live streams use RemoteTrackInfoTask2 unless the url
			// is remembered as failed, bundled assets use AssetInfoTask on a file descriptor, and
			// other tracks use RemoteTrackInfoTask on the url. A null item only posts an error
			// toast.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.url)) {
						pendingItem = item;
						RemoteTrackInfoTask2.DownloadListener2 callback = new RemoteTrackInfoTask2.DownloadListener2() {
							@Override
							public void onTrackInfoLoaded(TrackMetadata2 metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String html, int code) {
								// Codes -1 and -3 mean invalid html: the url is not fetched again,
								// and empty info is shown.
								if (code == -1 || code == -3) {
									lastBadHtml = item.url;
								}
								showTrackInfo(item, TrackMetadata2.empty());
							}
						};
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
						trackInfoTask = task;
						task.execute(item.url);
					} else {
						// A remembered failing url skips the network and shows the item's title
						// and description alone.
						showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
					pendingItem = item;
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata info) {
							// The tags fill the artist, album and year sections and the stream
							// section stays blank. Without tags only the item's own title shows.
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
							trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "MediaMetadata");
						}
					};
					// Assets are opened through the AssetManager, so the stored url is a path
					// relative to the asset root, optionally under the list's folder.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// Example: folder "sounds" and url "a.mp3" open "sounds/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String filename = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							// When the asset cannot be opened, the task is dropped before it runs
							// and a not-found toast is posted with the url.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Audio180350.this, getString(R.string.track_file_not_found, item.url), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.url);
					}
				}

			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio180350.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				AnalyticsHelper.trackGoogleEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * The share entry is forced into the action bar when enabled and removed otherwise. The
	 * refresh entry stays only when needRefresh is set, and a deferred spinner request is honored
	 * once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is reset on every rebuild so showRefreshSpinner never targets an item from
		// an older menu.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Negative positions are ignored; any other position is played through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			trackEventName();
			getString(R.string.Audio180350_activity_title);
			AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180350");
		}
	}

	/**
	 * The running fetch is cancelled after super.onDestroy, and the service reference is dropped
	 * so later callbacks see no service.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		// Only the reference is cleared; unbinding happens in onStop.
		audioService = null;
	}

	/**
	 * Returns true when this activity consumed the item. The shuffle entries act and then still
	 * report false, so the superclass sees them as well. The repeat entries act only when a list
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

			case R.id.goto_current_track:

				PlaylistAdapter.scrollToCurrentTrack(this, isPlayingThisPlaylist(), audioService, layoutManager);
				break;

			case R.id.shuffle_mode_off:

				// No message is passed, so changing the mode from the menu shows no toast.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.refresh:

				// The scroll position is saved first so refreshList can restore it once the
				// PLAYLIST_EXPANDED reply arrives.
				saveListPosition();
				expandPlaylist();
				trackEventName();
				getString(R.string.Audio180350_activity_title);
				AnalyticsHelper.logLabeledEvent("Audio", "Refresh", "Audio180350");
				AnalyticsHelper.trackGoogleEvent("Audio", "Refresh", null);
				break;

			case R.id.share:

				Intent intent;
				String title;
				// Share text priority: a prepared service's now-playing text, wrapped in
				// listening_to unless it is empty or equals no_track, plus the item's url when it
				// may be shared. Next comes the local current item through nowPlayingText, then an
				// empty string.
				if (audioService != null && audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
					if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
						title = "";
					} else {
						title = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.shouldShareUrl()) {
						String url = item2.url;
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = nowPlayingText(playlist.getCurrentItem());
				} else {
					title = "";
				}
				// An empty text at this point is replaced with listening_to and the name
				// StationNameResolver gives for mediaId.
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							StationNameResolver.resolve(Audio180350.this, mediaId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;

			case R.id.stop:

				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, Audio180350.this, audioService.getClass());
					startService(i);
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show, so changes made with the indicator buttons are reflected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL ticks the shuffle-on entry.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the row position and the group id is the action, as built by
	 * onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to
	 * 19 control downloads and playback. An id of -1 or an unknown group falls through to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;
		AudioItem audioItem;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// The write-settings permission is checked first; setSoundWithPermission
						// then handles storage permission and the actual change.
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String title = nowPlayingText(audioItem);
								// nowPlayingText wraps even an empty text in listening_to, so this
								// fallback applies only if that string formats to nothing.
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											StationNameResolver.resolve(Audio180350.this, mediaId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							// Showing dialog 3 triggers onPrepareDialog, which starts the fetch
							// for pendingItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Only downloadable, non-live tracks are fetched. A bound cache
							// service downloads directly; otherwise AudioCacheService is started
							// with the url, and group 11 sets AUTOPLAY to true while group 12 sets
							// it to false.
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", true);
								startService(intent);
							}
							trackEventName();
							getString(R.string.Audio180350_activity_title);
							AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180350");
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; without one the request is dropped.
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14:
					// Groups 14 and 15 both play the row and log the same event.
					playTrack(position);
					trackEventName();
					getString(R.string.Audio180350_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180350");
					break;
				case 15:
					playTrack(position);
					trackEventName();
					getString(R.string.Audio180350_activity_title);
					AnalyticsHelper.logLabeledEvent("Audio", "Play", "Audio180350");
					break;
				case 16:
					// Pause and stop (group 17) act only when the row is the current track of the
					// list the service holds.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio180350.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setShouldResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio180350.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// The service's current track is sought back to 0 and its cached progress
					// reset. Any other row has only its stored progress reset, and only with a
					// bound cache service. The list is redrawn when either happened.
					if (audioService != null && playlist != null) {
						boolean redraw = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							redraw = true;
							audioService.playerType = 0;
							audioService.setShouldResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
						} else if (cacheService != null) {
							redraw = true;
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						if (redraw) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// With no bound cache service, deletion goes through an
							// AudioCacheService intent with the row's url.
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev531164.app555936.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531164.app555936.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = false;
					break;
			}
		} else {
			handled = false;
		}
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Example: title "Song", artist "A", album "B" gives "Song (A, B)"; with no artist, album or
	 * year it stays "Song". A shareable url is appended after a space. A track without a title
	 * uses its url, or nothing when the url is empty. The result is always wrapped in the
	 * listening_to string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Items appear in the fixed order artist, album, year, separated by ", ", and
				// absent ones are skipped.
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
					String url = item.url;
					if (title.length() > 0) {
						title += " ";
					}
					title = title + url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}
			text = title;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The order matters. Controls are inflated before listeners and colors are applied to them,
	 * the recycler exists before refreshList may run, and saved state is restored before the list
	 * is loaded so showingTrackInfo can pick the load age. Theme colors are applied last, after
	 * every view is in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		boolean showTrackInfo = false;

		setActivityTitle(R.string.Audio180350_activity_title);

		// Inflate the control layout. It may conditionally not be included.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Wire up the playback controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// An unfinished fetch saved as "GettingTrackInfo" sets the local showTrackInfo, which only
		// forces the playlist load below to use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The deferred-spinner and refresh flags come back here so the menu built later
			// matches the previous instance.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlay = false;
		
		// If the manager is already loading or expanding, no new request is sent; the reply
		// arrives through the playlist receiver registered in onStart.
		if (!Audio180350_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable lists are loaded from the saved file, while non-expandable lists are
			// built straight from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio180350_track_types, R.array.Audio180350_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Non-expandable path: the brew builder reads files, titles, descriptions and
				// types from resources and applies the stored modes.
				Playlist.PlaylistExpander brew = new Playlist.PlaylistExpander(this);
				brew.key = "Audio180350/playlist_555936_531164_180350";
				brew = brew.withTracks(this, R.array.Audio180350_track_files, R.array.Audio180350_track_titles, R.array.Audio180350_track_descriptions, R.array.Audio180350_track_types);
				brew.expandMode = Playlist.ExpandMode.AUTOMATIC;
				brew.shuffleMode = getShuffleMode();
				brew.repeatMode = getRepeatMode();
				brew.className = getClass().getName();
				playlist = brew.build();
				refreshList();
			}
		} else {
			// A fresh start has no saved flags, so the expandable check sets both
			// playlistExpandable and needRefresh in one chained assignment.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio180350_track_types, R.array.Audio180350_track_files);
			}
			if (Audio180350_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			rotation = disp.getRotation();
		}

		// -1 asks for the theme-derived foreground color.
		applyThemeColors(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		// Cleared here so a retain signal is only seen until the next pause.
		retaining = false;
	}

	/**
	 * Expandable lists are refreshed when the user returns. An EXPANDED status triggers another
	 * expansion, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio180350_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The request code is the group passed to requestPermissions, and pendingTrack still holds the
	 * row chosen before the prompt. An empty result array means the prompt was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending target is cleared after every result, including denials and codes handled by
		// the superclass.
		pendingGroup = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read only while dialog 2 is marked as showing; otherwise the last
	 * captured trackInfoScrollY is simply not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the audio service at most once per start cycle and always binds the cache service. It
	 * then registers the audio, ringtone and playlist receivers if not already registered. onStop
	 * undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The preference value is read fresh each start, so changes made on other screens take
		// effect on return.
		sourceType = PodcastPreferences.getPlayerType(this);
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531164.app555936.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection starts CacheSyncTask each time it connects.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531164.app555936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Without a bound service yet, this disables the seek bar; onServiceConnected calls
		// updateSeekBar again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache sync, unbinds both services, unregisters the receivers and stops the blink timer,
	 * leaving the time visible. Cached views are dropped and the spinner is hidden.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Audio180350_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// audioBindRequested is reset together with audioBound so the next onStart binds again.
		if (audioBound) {
			unbindService(playerConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		unbindService(cacheConnection);
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (repeatingTimer != null) {
			repeatingTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Views are dropped so the next start looks them up afresh.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	private AudioService audioService;
	private boolean audioBound = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * On connect, takes the service, refreshes the seek bar and starts the blink timer if paused.
	 * A service with no list, or an empty one, receives the local list. If it already holds the
	 * same list, the local list and the adapter adopt the service's object. A pending play starts
	 * track 0, and both indicators are redrawn from stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			updateSeekBar();
			// audioService is dereferenced here without a null check, so the binder must carry a
			// live AudioService reference.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (repeatingTimer != null) {
					repeatingTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setShouldResume(false);
				} else if (playlist.isSamePlaylist(activePlaylist)) {
					// Sharing the service's object means index and state changes made by the
					// service show in the adapter without copying.
					playlist = activePlaylist;
					audioService.playerType = 0;
					audioService.setShouldResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			audioBound = false;
		}
	};

	// Check cached files that existed for missing files and reset status
	private CacheSyncTask cacheSyncTask;
	/**
	 * Assigned from the binder on connect. Every cache action checks it, and group 13 does nothing
	 * without it.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect, the cache service is asked to queue a save to "Audio180350_cache.dat", and a new
	 * CacheSyncTask reconciles the rows with the cache and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName comp, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.queueSave("Audio180350_cache.dat");
			// Reconcile the rows with the cache and the player now that both can be read
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio180350.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName comp) {
			cacheBound = false;
			pendingAdapter = null;
		}
	};

	/**
	 * Walks the playlist in the background and reports whether any cache entry changed. It clears
	 * cached flags whose files are gone, resumes queued downloads, and aligns play statuses with
	 * the service. onPostExecute redraws the list only when something changed and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio180350 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changeFlag = (Boolean) result;
			if (!isCancelled() && changeFlag && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] ignore) {

			boolean changeFlag;
			// Without both a list and a cache service nothing is checked and false is returned.
			if (activity.playlist != null && activity.cacheService != null) {

				boolean storageReadable = NetworkUtils.isStorageReadable();
				// Auto-download depends only on whether external storage is writable.
				boolean autoDownload = NetworkUtils.isStorageWritable();

				// Reset if the file is in the cache but was somehow deleted
				// Resume any queued items if auto-download is enabled
				AudioItem item;
				String url;
				CacheItem cacheItem;
				if (activity.audioService != null) {
					boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem current = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changeFlag = false;
					boolean currentItem;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.url;
							currentItem = item.isSameTrack(current);
							if (activity.cacheService.contains(url)) {
								cacheItem = activity.cacheService.getItem(url);
								// The cached flag is cleared when storage is not readable, when the url is
								// empty, or when the cached file no longer exists at its path.
								if (cacheItem.cached &&
										(!storageReadable || activity.cacheService == null || url == null || url.length() <= 0 || !new File(activity.cacheService.getPath(url)).exists())) {
									// Any such reset counts as a change so the row redraws.
									activity.cacheService.setCached(url, false);
									changeFlag = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries resume downloading without autoplay when storage
								// is writable; live streams and non-downloadable items stay
								// queued.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark is reset to STOPPED on any row
									// that is not the current track of the service's list.
									if (!activePlaylist || !currentItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changeFlag = true;
									}
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED from the service
							// state. A stopped service leaves its status alone.
							if (activePlaylist && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changeFlag = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changeFlag = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changeFlag = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the missing-file and storage check runs. Play
					// statuses are left alone.
					int count = activity.playlist.size();
					changeFlag = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.url;
							if (activity.cacheService.contains(url)) {
								cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached &&
										(!storageReadable || activity.cacheService == null || url == null || url.length() <= 0 || !new File(activity.cacheService.getPath(url)).exists())) {
									activity.cacheService.setCached(url, false);
									changeFlag = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changeFlag = false;
			}
			return new Boolean(changeFlag);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Blinks the current-time label by flipping its visibility on each tick. It is started when
	 * playback pauses and stopped, with the label made visible again, on the other state changes
	 * and in onStop.
	 */
	private RepeatingTask repeatingTimer = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service position. It reposts itself one
	 * second later only while the service is playing, so the loop ends on pause or stop.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					// A position of -1 shows "0:00".
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Acts only while the service plays this activity's list. STATE_CHANGED updates the title,
	 * buttons, blink timer and seek bar and then redraws the rows. POSITION_CHANGED moves the bar,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error text in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev531164.app555936.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.STATE");
					intent.getIntExtra("com.mivorio.dev531164.app555936.extra.PLAYER_TYPE", 0);
					// The state extra must name a PlaybackState constant; valueOf throws for
					// anything else, including null.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (repeatingTimer != null) {
								if (currentTimeView != null) {
									repeatingTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (repeatingTimer != null) {
								if (currentTimeView != null) {
									repeatingTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Only the paused state starts the blink timer; the seek updater stops on
						// its own once isPlaying turns false.
						case Paused:
							updatePlayPauseButtons(false);
							if (repeatingTimer != null) {
								repeatingTimer.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (repeatingTimer != null) {
								if (currentTimeView != null) {
									repeatingTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// A stop blanks the title unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is not looked up here, so position updates are skipped until
					// updateSeekBar has found it.
					if (seekBar != null) {
						int currentTime = intent.getIntExtra("com.mivorio.dev531164.app555936.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
				} else if ("com.mivorio.dev531164.app555936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, any other text is
					// blanked, except when the title already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev531164.app555936.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev531164.app555936.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev531164.app555936.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's list with the stored modes, sync
	 * it with the service and redraw. Only the loaded path saves the list again, starts the seek
	 * bar and restarts the blink timer, while the expanded path hides the spinner.
	 * PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the list is replaced, so it compares the service's list with the
				// old local list. Example: a service holding no list gives true, and the new list
				// is handed over below.
				boolean isSameList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio180350_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// The service is given the new list again even when syncWithService already
					// did, resetting playerType to 0.
					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (repeatingTimer != null) {
								repeatingTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved file falls back to a full expansion from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameList = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio180350_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531164.app555936.Audio180350.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev531164.app555936.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531164.app555936.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531164.app555936.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
