package com.jaldevio.airport;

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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import com.jaldevio.airport.Playlist.AdvanceCause;
import com.jaldevio.airport.Playlist.RepeatMode;
import com.jaldevio.airport.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the row-click and row-context-menu
 * listener that refreshPlaylistView passes to the PlaylistAdapter, so every user action on this
 * screen comes back to methods of this class.
 */
public class Audio196804 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	// -------------------------------------------------------------------------------------------------------
	// ABSTRACT METHODS
	// -------------------------------------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// onCreate reads the same array to find activityIndex, so the order of its entries fixes
		// the index that is later used for the share title.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static, so every instance of this activity shares one checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// -------------------------------------------------------------------------------------------------------
	// INSTANCE VARIABLES AND STATIC CONSTANTS
	// -------------------------------------------------------------------------------------------------------

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * These codes are passed to requestPermissions and come back in onRequestPermissionsResult,
	 * where each one selects the RingtoneManager type to set. They must stay distinct from
	 * REQUEST_CODE_WRITE_SETTINGS, which onActivityResult uses to tell the write-settings screen
	 * apart.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;

	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;

	private static final int REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * Dialog ids for the legacy showDialog and removeDialog calls. Preparing DIALOG_PROGRESS
	 * starts a metadata fetch, and the fetch ends in showTrackInfo, which swaps the progress
	 * dialog for DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	static final int DIALOG_PROGRESS = 3;

	// Context menu group ids.
	private static final int GROUP_RINGTONE = 1;

	/**
	 * In the context menu the group id picks the action and the item id carries the playlist row
	 * position. onCreateItemContextMenu adds only the ringtone, notification, alarm, share and
	 * track-info groups; onContextItemSelected also handles the rest.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;

	private static final int GROUP_ALARM_SOUND = 3;

	private static final int GROUP_SHARE = 4;

	private static final int GROUP_TRACK_INFO = 6;

	private static final int GROUP_SAVE_OFFLINE = 11;

	private static final int GROUP_DOWNLOAD = 12;

	private static final int GROUP_CANCEL = 13;

	private static final int GROUP_PLAY = 14;

	private static final int GROUP_FORWARD = 15;

	private static final int GROUP_PAUSE = 16;

	private static final int GROUP_STOP = 17;

	private static final int GROUP_RESET_PROGRESS = 18;

	private static final int GROUP_DEL_CACHE = 19;

	/**
	 * File name sent to the playlist manager with every load, expand and save request, so all
	 * three act on the same stored playlist.
	 */
	private static final String GLOB_PLAYLIST_FILENAME = "Audio196804_playlist.json";

	/**
	 * Cache file name that cacheConnection asks the cache service to load, or to switch to after
	 * saving its current file.
	 */
	private static final String GLOB_CACHE_FILENAME = "Audio196804_cache.dat";

	/**
	 * Id given to each playlist built in onCreate and expandPlaylist.
	 */
	private static final String GLOB_PLAYLIST_ID = "Audio196804/playlist_670125_667721_196804";

	private static boolean firstRun = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code of the sound action waiting on a permission or write-settings prompt; -1 when
	 * nothing is waiting.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Holds the playlist row index picked in the context menu, later passed to setAsSound as its
	 * index argument; -1 when nothing is waiting.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when playerConnection connects and cleared in onDestroy; most uses check it for null
	 * first, because broadcasts and clicks can arrive before the bind completes.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private Toast toast = null;

	protected RecyclerView recyclerView;

	/**
	 * Position of this class in activity_000_classes, found in onCreate; -1 until found. The share
	 * actions pass it to ActivityTitles as a fallback title.
	 */
	int activityIndex = -1;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * When true, the service connection or refreshPlaylistView starts a track and then clears it;
	 * onCreate sets it false.
	 */
	private boolean refreshPending;

	/**
	 * Records that a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu
	 * shows it once the item is found.
	 */
	private boolean progressPending;

	/**
	 * Keeps the refresh item in the options menu; true when the playlist comes from a saved file.
	 */
	private boolean needRefreshAction;

	private MenuItem refreshMenuItem;

	private boolean shareAsAction = true;

	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound becomes true only once the connection arrives, while serviceStarted is set as
	 * soon as bindService is called; onStop resets both.
	 */
	private boolean serviceBound = false;

	private boolean serviceStarted = false;

	/**
	 * Receives the playback service once bound and reconciles its playlist with the one this
	 * screen built or loaded.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef, which is read once here and kept
			// in audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Reads the seek bar and play or pause state from the service before any playlist
			// exchange, so the controls reflect the current playback.
			updateSeekBar();

			// A paused service is shown by blinking the current-time text.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if(playlist != null && audioService != null)
			{
				Playlist svc = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes ours without auto-start, so
				// binding alone never starts sound.
				if(svc == null || svc.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// If the service already holds a matching playlist, this screen adopts the
					// service's object and hands it to the adapter, so the rows show the index and
					// state of what is playing. A non-matching service playlist is left alone and
					// ours stays separate.
					if(playlist.matches(svc))
					{
						playlist = svc;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(svc);
						}
					}
				}

				// A pending refresh starts row 0 as soon as the service is usable.
				if(refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			refreshModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Set when cacheConnection connects and cleared in onStop; the context-menu cache actions fall
	 * back to start intents while it is null.
	 */
	private AudioCacheService cacheService;

	private boolean cacheBound;

	private AudioCacheStore pendingTask;

	/**
	 * Points the cache service at this screen's cache file and then starts a CacheSyncTask against
	 * it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			AudioCacheService svc = cacheService;
			String filename = GLOB_CACHE_FILENAME;
			// GLOB_CACHE_FILENAME is a non-empty constant, so the file handling below runs on
			// every connection.
			if(filename.length() > 0)
			{
				// An empty service loads our file directly. If it holds another file, ours is
				// stored as pendingLoadFileName and the current file is saved first; if it already
				// holds ours, any pending name is cleared.
				if(svc.cacheFileName == null || svc.cacheFileName.length() == 0)
				{
					svc.loadCache(filename);
				}
				else
				{
					if(!filename.equals(svc.cacheFileName))
					{
						svc.pendingLoadFileName = filename;
						svc.saveCache(svc.cacheFileName);
					}
					else
					{
						svc.pendingLoadFileName = "";
					}
				}
			}

			// A new sync task is started on each cache connection, after the load or save requests
			// above are made. onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio196804.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Task started by cacheConnection; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Metadata fetch started while the progress dialog is prepared; cancelled by the dialog's
	 * cancel listener or in onDestroy.
	 */
	InfoTask infoTask;

	/**
	 * Compared by isNewStatus with a live track's uri to decide whether remote stream info must be
	 * fetched again; saved under the key "LastBad7Html".
	 */
	volatile String lastStatusHtml;

	/**
	 * Created with the activity on the main thread; info callbacks post dialog changes through it
	 * so they run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;

	private boolean alarmEnabled = true;

	private boolean notificationEnabled = true;

	private boolean ringtoneEnabled = true;

	private Playlist playlist;

	private boolean playlistExpandable;

	private View trackInfoView;

	int trackInfoScrollY;

	/**
	 * Tint colours for the controls; applyThemeColors replaces both with colours read from the
	 * toolbar theme or the swatch. The default is an ARGB value.
	 */
	private int normalColor = 0xDFFFFFFF;

	private int activeColor = 0xDFFFFFFF;

	private int toolbarColor;

	/**
	 * Text fields for the track-info dialog, filled by setTrackInfo, saved in onSaveInstanceState
	 * and shown by onPrepareDialog.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Row whose metadata is being fetched; non-null while a fetch is under way. It is saved as a
	 * parcelable, so a recreated activity knows a fetch was interrupted.
	 */
	AudioItem trackInfoItem;

	/**
	 * True while the track-info dialog is open; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;

	private boolean shareEnabled = true;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Blinks the current-time text while paused: each run of this runnable flips the view between
	 * visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(blinkOn)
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

	private boolean blinkOn = false;

	/**
	 * Polls the service position once a second. It reposts itself only while the service is
	 * playing, so after a pause or stop the Playing broadcast or updateSeekBar has to start it
	 * again.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null && seekBar != null)
			{
				int pos = audioService.getPosition();
				// A position of -1 means the service has none; the bar still receives it and the
				// time reads 0:00.
				if(pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeUtils.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// -------------------------------------------------------------------------------------------------------
	// BroadcastReceiver class
	// -------------------------------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Applies playback broadcasts to the controls, title and rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds a playlist matching ours, so
			// playback started from another screen does not change this one.
			if(isServicePlayingPlaylist())
			{
				if("com.jaldevio.airport.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr = intent.getStringExtra("com.jaldevio.airport.extra.STATE");
					// Enum.valueOf throws if the extra is missing or names no state.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch(state)
					{
						// A new track is loading: show its title, show the play state and reset
						// the bar and time to zero.
						case Preparing:
							if(audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// updateSeekBar restarts the once-a-second poller.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Pausing swaps the buttons back and starts the blink.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						// On stop the bar is reset and the title is blanked, unless it already
						// shows the no_track text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
					}

					// Rows are redrawn after each state change so their play markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.jaldevio.airport.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position pushed by the service, shown on the bar and the current-time text.
					if(seekBar != null)
					{
						int position = intent.getIntExtra("com.jaldevio.airport.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeUtils.format(position));
					}
				}
				else if("com.jaldevio.airport.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.jaldevio.airport.extra.NOW_PLAYING_TEXT");
					// An empty text falls back to no_track. While stopped, a real track name is
					// replaced with an empty title, in line with the Stopped branch above.
					if(nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if(audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}

					setTrackTitle(nowPlaying);
				}
				else if("com.jaldevio.airport.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.jaldevio.airport.broadcast.ERROR".equals(action))
				{
					// Error messages replace the track title.
					String msg = intent.getStringExtra("com.jaldevio.airport.extra.ERROR_MESSAGE");
					if(msg != null)
					{
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result actions; both actions are accepted
	 * without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.jaldevio.airport.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.jaldevio.airport.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results for load, expand, save and error requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it tests whether the service held
				// nothing or held the old playlist; only then does the service get the new one.
				boolean setSvc = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Modes from preferences override whatever the loaded file carried.
				RepeatMode savedRepeatMode = loadRepeatMode();
				ShuffleMode savedShuffleMode = loadShuffleMode();

				// The manager passes the playlist through its static current-playlist slot, not in
				// the intent.
				Playlist pl = Audio196804_PlaylistManager.getCurrentPlaylist();
				if(pl != null)
				{
					playlist = pl;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// Syncing first copies the service's current index into the new playlist
					// before the rows are drawn and before savePlaylist stores it.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					refreshModeIcons();
					// The loaded playlist is saved again with the preference modes applied.
					savePlaylist();

					if(setSvc)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Controls are refreshed after the service may have received the new playlist,
					// and the blink resumes if it is paused on ours.
					updateSeekBar();
					if(audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, without the save, because expandPlaylist asked
				// the manager to save after expanding; the spinner is hidden even if no playlist
				// came back.
				boolean setSvc = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode savedRepeatMode = loadRepeatMode();
				ShuffleMode savedShuffleMode = loadShuffleMode();

				Playlist pl = Audio196804_PlaylistManager.getCurrentPlaylist();
				if(pl != null)
				{
					playlist = pl;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					refreshModeIcons();

					if(setSvc)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideProgressIndicator();
			}
			else if("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.jaldevio.airport.PlaylistManager.extra.STATUS");
				if(statusStr != null)
				{
					// Only ERROR_EXPANDING hides the spinner; other statuses leave the screen as
					// it is. valueOf throws on an unknown status string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;

						default:
					}
				}
			}
		}
	}

	/**
	 * Background check that brings cache entries for each row in line with files on storage and
	 * with the playback service, then redraws the rows if any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; all state is read through it.
		 */
		Audio196804 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean syncReqd = false;

			// Without a playlist or cache service there is nothing to check and the task returns
			// false.
			if(activity.playlist == null || activity.cacheService == null)
			{
			}
			else
			{
				String state = Environment.getExternalStorageState();
				boolean externalStorageAvailable = false;
				// A read-only mount still counts, because only file existence is tested below.
				if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
					externalStorageAvailable = true;
				}

				// Queued downloads are started only on Wi-Fi.
				boolean isWifi = NetworkUtils.isWifiConnected();

				if(activity.audioService != null)
				{
					// The service's current item is used only when the service holds our playlist;
					// otherwise AudioItem.empty() stands in.
					boolean setSvc = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem nowPlaying = setSvc ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					for(int n = 0; n < playlistSize; n++)
					{
						// cancel(true) from onStop stops the loop between rows.
						if(isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(n);
						if(item == null)
						{
							continue;
						}
						String uri = item.uri;

						// Uris are compared after normalizeUri and without regard to case, so two
						// spellings of one address count as the same track.
						boolean itemIsNowPlaying = nowPlaying != null && item.uri != null && nowPlaying.uri != null
								&& AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));

						if(activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);

							// A row marked downloaded whose file is missing, or whose storage is
							// not mounted, has its downloaded flag cleared.
							if(cacheItem.downloaded)
							{
								boolean fileExists = false;
								if(externalStorageAvailable && activity.cacheService != null && uri != null && uri.length() > 0)
								{
									if(new File(activity.cacheService.getFilePath(uri)).exists())
									{
										fileExists = true;
									}
								}

								if(!fileExists)
								{
									activity.cacheService.setDownloaded(uri, false);
									syncReqd = true;
								}
							}

							// status is read from the entry fetched above, before any setStatus
							// call in this pass.
							CacheItem.Status status = cacheItem.status;
							// On Wi-Fi a queued row is downloaded if it is downloadable and not
							// live; the download call gets false for both flags.
							if(isWifi && status == CacheItem.Status.QUEUED)
							{
								if(item.isDownloadable() && !item.type.isLive())
								{
									activity.cacheService.download(item.uri, false, false);
								}
							}
							else
							{
								// A row still marked playing or streaming that is not the
								// service's current track, or any such row when the service holds
								// another playlist, is set to STOPPED.
								if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING))
								{
									if(!setSvc || !itemIsNowPlaying)
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										syncReqd = true;
									}
								}
							}
						}

						// The current row gets STREAMING for a live stream, PLAYING otherwise, or
						// PAUSED when paused; a stopped service leaves its status unchanged.
						if(setSvc && itemIsNowPlaying)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isLiveStream())
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
									syncReqd = true;
								}
								else
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
									syncReqd = true;
								}
							}
							else
							{
								if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									syncReqd = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound playback service, only missing downloaded files are checked.
					int playlistSize = activity.playlist.size();
					for(int n = 0; n < playlistSize; n++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(n);
						if(item == null)
						{
							continue;
						}
						String uri = item.uri;

						if(activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if(cacheItem.downloaded)
							{
								boolean fileExists = false;
								if(externalStorageAvailable && activity.cacheService != null && uri != null && uri.length() > 0)
								{
									if(new File(activity.cacheService.getFilePath(uri)).exists())
									{
										fileExists = true;
									}
								}

								if(!fileExists)
								{
									activity.cacheService.setDownloaded(uri, false);
									syncReqd = true;
								}
							}
						}
					}
				}
			}

			// Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
			return new Boolean(syncReqd);
		}

		@Override
		protected final void onPostExecute(Object syncReqd)
		{
			// The adapter is notified only when an entry changed and the task was not cancelled.
			if(!isCancelled() && ((Boolean) syncReqd) && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	// -------------------------------------------------------------------------------------------------------
	// CODE
	// -------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio196804_activity_title);

		// The control bar is inflated from a stub; if inflation yields nothing the stub is hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if(musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout's root, which onToolbarSwatchReady looks
			// up as R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);
			if(musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached because updatePlayPauseButtons toggles them often; the other
		// buttons only get the click listener.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip relayout of itself when rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Class names in the array are stored without the package, so each entry is prefixed with
		// the package name and a dot before comparing with this class's full name.
		if(activityIndex == -1)
		{
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String currentClassName = getClass().getName();
			String packageName = getPackageName();
			String prefix = packageName + ".";
			int classNamesLength = classNames.length;
			for(int n = 0; n < classNamesLength; n++)
			{
				if(currentClassName.equals(prefix + classNames[n]))
				{
					activityIndex = n;
					break;
				}
			}
		}

		boolean newWindow = false;
		// Restores dialog, title and spinner flags saved in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			// newWindow is true when the track-info dialog was open or a fetch was interrupted; it
			// later forces the playlist load with a maximum age of 0.
			newWindow = showingTrackInfo;

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null)
			{
				newWindow = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// refreshPending starts false on each creation.
		refreshPending = false;
		// While the manager is still busy, a fresh start only reads whether a saved file exists,
		// and the spinner is shown if it is expanding; the result arrives by broadcast.
		if(Audio196804_PlaylistManager.isLoading(this))
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}

			if(Audio196804_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}
		else
		{
			// With a saved file the load goes through the manager, otherwise the playlist is built
			// here from the resource arrays.
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 when a dialog needs restoring.
				long maxAgeMillisecs = showingTrackInfo || newWindow ? 0 : 24 * 60 * 60 * 1000;
				requestPlaylistLoad(maxAgeMillisecs);
			}
			else
			{
				// The builder reads files, titles, descriptions and types from four parallel
				// resource arrays and takes its modes from preferences.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = GLOB_PLAYLIST_ID;
				builder.source = Playlist.Builder.Source.RESOURCES;

				Resources res = getResources();
				builder.setTracks(res.getStringArray(R.array.Audio196804_track_files),
						res.getStringArray(R.array.Audio196804_track_titles),
						res.getStringArray(R.array.Audio196804_track_descriptions),
						res.getStringArray(R.array.Audio196804_track_types));

				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Current display rotation, kept in the rotation field.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if(d != null)
		{
			rotation = d.getRotation();
		}

		// -1 tells applyThemeColors to read the colour from the toolbar theme rather than a
		// swatch.
		applyThemeColors(-1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Row scroll position and playback state are written to preferences on each pause.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// trackInfoItem is written only when a fetch is under way, so its absence on restore means
		// none was.
		if(trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastStatusHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog scroll offset is captured only while it is open; otherwise the key is absent
		// and restore reads 0.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View v = trackInfoView.findViewById(R.id.scrollview);
				if(v != null)
				{
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; the intent carries the START action and a player type of 0.
		if(!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent playerIntent = new Intent("com.jaldevio.airport.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.jaldevio.airport.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound)
		{
			// Set from the bind itself, so onStop unbinds even before the connection arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null, and onStop unregisters and nulls it, so a
		// start never registers one twice.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jaldevio.airport.broadcast.STATE_CHANGED");
			filter.addAction("com.jaldevio.airport.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jaldevio.airport.broadcast.POSITION_CHANGED");
			filter.addAction("com.jaldevio.airport.broadcast.TRACK_CHANGED");
			filter.addAction("com.jaldevio.airport.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jaldevio.airport.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jaldevio.airport.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jaldevio.airport.Audio196804.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls for the resumed screen; before the bind completes, updateSeekBar
		// only disables the bar.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Only file-backed playlists are saved, and not while the manager is already saving.
		if(playlistExpandable && !Audio196804_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Stops the background sync before cacheService is cleared below.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceStarted also covers a bind whose connection has not arrived yet, or was lost.
		if(serviceBound || serviceStarted)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if(audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next use looks them up again; with seekBar null the
		// poller stops updating.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels a metadata fetch that is still running when the activity goes away.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, a file-backed playlist is rebuilt if the manager last expanded it, or
		// reloaded with a one-day maximum age if it last saved it.
		if(playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio196804_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAgeMillisecs = 86400000; // 1 day
				requestPlaylistLoad(maxAgeMillisecs);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if(shuffleMenu != null)
			{
				// The submenu item for the stored mode is checked; any value other than SEQUENTIAL
				// checks the shuffle-on item.
				MenuItem item = shuffleMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if(repeatMenu != null)
			{
				// The stored repeat mode is mapped to its submenu item, with OFF as the fallback.
				int resId = R.id.repeat_mode_off;

				RepeatMode repeatMode = loadRepeatMode();
				switch(repeatMode)
				{
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						resId = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatMenu.findItem(resId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is either forced into the toolbar with its own icon or removed.
		if(shareAsAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for file-backed playlists, and a spinner requested before
		// the menu existed is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Ends with the three-argument overload from AndromoActivity rather than the platform
		// method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Items that leave handled false fall through to the superclass.
		switch(item.getItemId())
		{
			case R.id.share:
				String msg = "";
				// Share text comes from the service's now-playing text followed by the track uri,
				// for example "Song" and uri "u" give listening_to("Song") + " u". Without a
				// service track, the playlist's current item is described instead.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem track = audioService.getCurrentItem();
					if(track != null)
					{
						if(track.hasUri())
						{
							if(msg.length() > 0)
							{
								msg += " ";
							}
							msg += track.uri;
						}
					}
				}
				else
				{
					// With no service track and no current row, msg stays empty and the activity
					// title is used below.
					if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						msg = describeItem(playlist.getCurrentItem());
					}
				}

				// If there is something to share other than the activity title,
				// use it. Otherwise use the activity title.
				if(msg.length() == 0)
				{
					String title = ActivityTitles.getTitle(this, activityIndex);
					msg = getString(R.string.listening_to, title);
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);

				handled = true;
				break;

			// Stop is sent as a start-service intent so the service handles it like its own
			// actions.
			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Refresh stores the scroll position and rebuilds the playlist from resources through
			// the manager.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;

			// The shuffle items leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The go-to-current-track item always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();

				handled = true;
				break;
		}

		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				// Play hands our playlist to the service each time and starts at its current
				// index, or index 0 when there is no playlist.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.jaldevio.airport.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jaldevio.airport.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service holds our playlist, prev and next go to the service; otherwise
				// only the selected row moves and nothing plays.
				if(isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isServicePlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(AdvanceCause.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The shuffle icon toggles between the two modes and shows a toast.
				ShuffleMode shuffleMode = loadShuffleMode();
				if(shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, for example -1 from a row that is no longer bound, are ignored.
		if(position >= 0)
		{
			playTrack(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null)
		{
			// Items are added only for valid rows; each item id is the row position, read back in
			// onContextItemSelected.
			if(playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if(item != null)
				{
					menu.setHeaderTitle(item.title);

					menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone item appears only on devices whose TelephonyManager reports a phone
				// type.
				if(ringtoneEnabled && hasTelephony())
				{
					menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if(notificationEnabled)
				{
					menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if(alarmEnabled)
				{
					menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if(shareEnabled)
				{
					menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int index = item.getItemId();

		// Item id -1 carries no row, so the superclass handles it.
		if(index != -1)
		{
			int groupId = item.getGroupId();
			switch(groupId)
			{
				// Each sound action goes straight to the storage-permission step when system
				// settings are writable; otherwise it first sends the user to the write-settings
				// screen, and onActivityResult continues from there.
				case GROUP_RINGTONE:
					if(ringtoneEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(REQUEST_CODE_RINGTONE, index);
						}
						else
						{
							requestWriteSettings(REQUEST_CODE_RINGTONE, index);
						}
					}
					break;

				case GROUP_NOTIFICATION_SOUND:
					if(notificationEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, index);
						}
						else
						{
							requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND, index);
						}
					}
					break;

				case GROUP_ALARM_SOUND:
					if(alarmEnabled)
					{
						if(canWriteSettings())
						{
							setSoundWithPermission(REQUEST_CODE_ALARM_SOUND, index);
						}
						else
						{
							requestWriteSettings(REQUEST_CODE_ALARM_SOUND, index);
						}
					}
					break;

				// Shares the selected row's description; an empty description falls back to the
				// activity title.
				case GROUP_SHARE:
					if(shareEnabled)
					{
						String msg = "";

						Intent sendIntent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null)
							{
								msg = describeItem(audioItem);

								// If there is something to share other than the
								// activity title, use it. Otherwise use the
								// activity title.
								if(msg.length() == 0)
								{
									String title = ActivityTitles.getTitle(this, activityIndex);
									msg = getString(R.string.listening_to, title);
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;

				// Track info only records the row and opens the progress dialog; onPrepareDialog
				// starts the fetch.
				case GROUP_TRACK_INFO:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							trackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				// Play and forward both start the chosen row.
				case GROUP_PLAY:
					playTrack(index);
					break;

				case GROUP_FORWARD:
					playTrack(index);
					break;

				// Pause and stop act only when the service holds our playlist and the row can be
				// played; both reset startIndex and turn auto-start off first.
				case GROUP_PAUSE:
					if(audioService != null && playlist != null)
					{
						boolean containsPlaylist = playlist.matches(audioService.getPlaylist());
						boolean canPlay = containsPlaylist && playlist.canPlay(index);
						if(canPlay)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;

				case GROUP_STOP:
					if(audioService != null && playlist != null)
					{
						boolean containsPlaylist = playlist.matches(audioService.getPlaylist());
						boolean canStop = containsPlaylist && playlist.canPlay(index);
						if(canStop)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;

				// When the service holds our playlist and the row can play, the service seeks to 0
				// and the cached progress is cleared; otherwise only the cached progress is
				// cleared, if the cache service is bound.
				case GROUP_RESET_PROGRESS:
					if(audioService != null && playlist != null)
					{
						boolean dataChanged = false;

						boolean containsPlaylist = playlist.matches(audioService.getPlaylist());
						boolean canReset = containsPlaylist && playlist.canPlay(index);
						if(canReset)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							audioService.seekTo(0);
							dataChanged = true;

							if(cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}
						}
						else
						{
							if(cacheService != null)
							{
								cacheService.setProgress(playlist.getItemUri(index), 0);
								dataChanged = true;
							}
						}

						if(dataChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Save-offline and download differ only in the autoplay flag, true here and false
				// below. A live or non-downloadable row is skipped, and without a bound cache
				// service the request goes by start intent.
				case GROUP_SAVE_OFFLINE:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioItem.isDownloadable())
							{
								boolean isLiveStream = audioItem.type.isLive();
								if(!isLiveStream)
								{
									if(cacheService != null)
									{
										cacheService.download(audioItem.uri, false, true);
									}
									else
									{
										Intent intentSvc = new Intent("com.jaldevio.airport.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intentSvc.putExtra("com.jaldevio.airport.extra.FROM_URI", audioItem.uri);
										intentSvc.putExtra("com.jaldevio.airport.extra.AUTOPLAY", true);
										startService(intentSvc);
									}
								}
							}
						}
					}
					break;

				case GROUP_DOWNLOAD:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(audioItem.isDownloadable())
							{
								boolean isLiveStream = audioItem.type.isLive();
								if(!isLiveStream)
								{
									if(cacheService != null)
									{
										cacheService.download(audioItem.uri, false, false);
									}
									else
									{
										Intent intentSvc = new Intent("com.jaldevio.airport.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intentSvc.putExtra("com.jaldevio.airport.extra.FROM_URI", audioItem.uri);
										intentSvc.putExtra("com.jaldevio.airport.extra.AUTOPLAY", false);
										startService(intentSvc);
									}
								}
							}
						}
					}
					break;

				// Cancel works only with a bound cache service: a DOWNLOADING row gets a cancel
				// intent to the downloader, and a QUEUED row is left as it is.
				case GROUP_CANCEL:
					if(playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							CacheItem.Status status = null;
							String cacheUri = audioItem.uri;
							AudioCacheService cacheSvc = cacheService;
							if(cacheSvc.cache != null)
							{
								if(cacheUri != null && cacheUri.length() > 0)
								{
									status = cacheSvc.cache.getStatus(cacheUri);
									if(status == CacheItem.Status.QUEUED)
									{
									}
									else if(status == CacheItem.Status.DOWNLOADING)
									{
										Intent intentSvc = new Intent("com.jaldevio.airport.FileDownloader.action.CANCEL", null,
												cacheSvc.getApplicationContext(), FileDownloader.class);
										intentSvc.putExtra("com.jaldevio.airport.extra.FROM_URI", cacheUri);
										cacheSvc.startService(intentSvc);
									}
								}
							}
						}
					}
					break;

				// Deletes the cached copy through the bound service or, when unbound, through a
				// DELETE intent.
				case GROUP_DEL_CACHE:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							if(cacheService != null)
							{
								cacheService.delete(audioItem.uri);
							}
							else
							{
								Intent intentSvc = new Intent("com.jaldevio.airport.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intentSvc.putExtra("com.jaldevio.airport.extra.FROM_URI", audioItem.uri);
								startService(intentSvc);
							}
						}
					}
					break;

				// Unknown groups return straight from the superclass, skipping handled = true
				// below.
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}

		if(!handled)
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			// Indeterminate dialog shown while metadata is fetched; cancelling it cancels the
			// task, forgets the row and removes the dialog so the next request creates a fresh
			// one.
			case DIALOG_PROGRESS:
				dialog = new ProgressDialog(this);

				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			// The info view is kept in trackInfoView so onPrepareDialog can fill it each time the
			// dialog is shown.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// The fields are filled only while showingTrackInfo is set by showTrackInfo.
				if(!showingTrackInfo)
					return;

				if(trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(title != null)
					{
						// A missing or empty title shows track_has_no_title.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title.setText(trackInfoTitle);
						}
						else
						{
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each optional field has a heading, a divider and a text view; all three are
					// shown only when the text is non-empty and hidden otherwise. Artist, album,
					// year, Shoutcast and description follow the same pattern.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if(artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if(artistLine != null)
							artistLine.setVisibility(View.GONE);
						if(artist != null)
							artist.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if(album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if(albumLine != null)
							albumLine.setVisibility(View.GONE);
						if(album != null)
							album.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if(year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if(yearLine != null)
							yearLine.setVisibility(View.GONE);
						if(year != null)
							year.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if(shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if(descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if(descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog is laid out,
							// restoring the offset saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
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
						if(descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if(descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if(descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_PROGRESS:
				// Preparing the progress dialog starts the fetch. Without a row, an error runnable
				// is posted instead.
				AudioItem item = trackInfoItem;
				if(item == null)
				{
					if(handler != null)
					{
						handler.post(new MissingItemRunnable(this));
					}
					break;
				}

				// Live rows fetch remote stream info only when their uri differs from
				// lastStatusHtml; otherwise the dialog opens with StreamInfo.empty().
				final boolean live = item.type.isLive();
				if(live)
				{
					if(isNewStatus(item.uri))
					{
						trackInfoItem = item;

						RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
						RemoteInfoTask task = new RemoteInfoTask(callback);
						infoTask = task;
						infoTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					LocalInfoCallback callback = new LocalInfoCallback(this, item);
					// Rows stored as assets are read through a file descriptor from the asset
					// manager; other rows are read by uri.
					if(item.hasAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;

						try
						{
							// The asset path is resolved against the playlist folder;
							// AssetManager.openFd throws for compressed assets as well as missing
							// ones.
							AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch(IOException e)
						{
							// On failure the fetch markers are cleared so no dialog waits on a
							// task, and the error is reported through the handler.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if(handler != null)
							{
								handler.post(new AssetErrorRunnable(this, item));
							}
						}
					}
					else
					{
						FileInfoTask task = new FileInfoTask(callback);
						infoTask = task;
						infoTask.execute(new String[] { item.uri });
					}
				}
				break;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		// -1 means no swatch was found, so the control bar keeps its background; the theme colour
		// is applied either way.
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout lowerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(lowerLayout != null)
			{
				lowerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen, the remembered sound action continues if
		// writing is now allowed, or is dropped if not.
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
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
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code picks the sound type, while pendingRingtoneType supplies the row index
		// saved by setSoundWithPermission.
		switch(requestCode)
		{
			case REQUEST_CODE_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_NOTIFICATION_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending values are cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	// -------------------------------------------------------------------------------------------------------
	// INSTANCE METHODS
	// -------------------------------------------------------------------------------------------------------

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows and play hides only when the caller says it is playing and the service holds
		// our playlist; exactly one of the two is visible.
		boolean isServicePlaying = playing && isServicePlayingPlaylist();
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(isServicePlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isServicePlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewStatus(String html)
	{
		// Null is never new, so a live row without a uri never starts a fetch.
		return html != null && !html.equals(lastStatusHtml);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device that returns no TelephonyManager is treated as able to call.
		boolean supportsCalling = true;
		if(telMgr != null)
		{
			int phoneType = telMgr.getPhoneType();
			supportsCalling = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return supportsCalling;
	}

	private void requestWriteSettings(int requestCode, int index)
	{
		// The pending values survive until the dialog is answered or, after OK, until
		// onActivityResult.
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen opens for this application's package name.
						intent.setData(Uri.parse("package:com.jaldevio.airport"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					// showConfirmDialog attaches this listener to both buttons, so cancel arrives
					// here with BUTTON_NEGATIVE and clears the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, positiveClickListener, cancelListener);
	}

	private void setSoundWithPermission(int requestCode, int index)
	{
		// Stored first so onRequestPermissionsResult or the rationale dialog can complete the
		// request later.
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;

		int ringtoneType = -1;

		// Setting a sound needs external storage write access, checked before any work is done.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// When no rationale is needed, for example on the first request, the system prompt is
			// shown directly.
			if(!showRationale)
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
			else
			{
				// With a rationale, a confirm dialog explains why and OK asks again using
				// pendingRequestCode.
				DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio196804.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, positiveClickListener, cancelListener);
			}
		}
		else
		{
			// Already granted: the request code maps straight to a type, for example
			// REQUEST_CODE_ALARM_SOUND with row 4 calls setAsSound(4, TYPE_ALARM), and the pending
			// values are cleared.
			switch(requestCode)
			{
				case REQUEST_CODE_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;

				case REQUEST_CODE_NOTIFICATION_SOUND:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;

				case REQUEST_CODE_ALARM_SOUND:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;

				default:
					break;
			}

			if(ringtoneType != -1)
			{
				setAsSound(index, ringtoneType);
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void expandPlaylist()
	{
		// Builds a playlist with no tracks that carries only the id and modes, puts it in the
		// manager's static slot, and sends the resource array ids so the manager can fill in the
		// tracks.
		Intent intent = new Intent("com.jaldevio.airport.Audio196804.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio196804_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = GLOB_PLAYLIST_ID;
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio196804_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.FILES_RES_ID", R.array.Audio196804_track_files);
		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio196804_track_titles);
		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio196804_track_descriptions);
		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio196804_track_types);
		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME", GLOB_PLAYLIST_FILENAME);
		// The manager saves the expanded playlist itself, which is why PLAYLIST_EXPANDED does not
		// call savePlaylist.
		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		showProgressIndicator();
	}

	private void showProgressIndicator()
	{
		// With no refresh item yet, the request is remembered in progressPending instead.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void requestPlaylistLoad(long maxAgeMillisecs)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age goes
		// with the request.
		Intent intent = new Intent("com.jaldevio.airport.Audio196804.PlaylistManager.action.LOAD", null, this,
				Audio196804_PlaylistManager.class);

		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME", GLOB_PLAYLIST_FILENAME);
		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	private void syncPlaylistWithService(Playlist playlist)
	{
		// Effect resynchronization between the playlist displayed in the UI (which can change while the
		// expansion process is running in the background) and the playlist currently being used to
		// control the audio player service.

		if(audioService != null && playlist != null)
		{
			// With no service playlist, ours is handed over directly below.
			final Playlist svc = audioService.getPlaylist();
			if(svc != null)
			{
				Playlist.reset();

				// A playlist that is the service's own object, or equal to it field by field, keeps its
				// current index.
				boolean eq = false;
				// The chain compares id, owner class, source key, folder, shuffle mode, load mode,
				// repeat mode, expandable flag, items and shuffle order with Equality.same, in
				// that order; eq becomes true only if all ten agree.
				if(playlist == svc)
				{
					eq = true;
				}
				else
				{
					if(playlist instanceof Playlist)
					{
						Playlist other = playlist;

						if(!Equality.same(svc.id, other.id))
						{
						}
						else
						{
							if(!Equality.same(svc.ownerClassName, other.ownerClassName))
							{
							}
							else
							{
								if(!Equality.same(svc.sourceKey, other.sourceKey))
								{
								}
								else
								{
									if(!Equality.same(svc.folder, other.folder))
									{
									}
									else
									{
										if(!Equality.same(svc.shuffleMode, other.shuffleMode))
										{
										}
										else
										{
											if(!Equality.same(svc.loadMode, other.loadMode))
											{
											}
											else
											{
												if(!Equality.same(svc.repeatMode, other.repeatMode))
												{
												}
												else
												{
													if(!Equality.same(svc.expandable, other.expandable))
													{
													}
													else
													{
														if(!Equality.same(svc.items, other.items))
														{
														}
														else
														{
															if(!Equality.same(svc.shuffleOrder, other.shuffleOrder))
															{
															}
															else
															{
																eq = true;
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

				if(!eq)
				{
					// A playlist that does not match the service's returns here, so the service
					// keeps its own playlist.
					if(!svc.matches(playlist))
					{
						return;
					}

					boolean set = false;

					// Use the service's current index if it still points at the track being played.
					int index = -1;
					int svcCurrentIndex = svc.getCurrentIndex();
					if(svcCurrentIndex != -1 && AudioItem.isSameTrack(svc.getItem(svcCurrentIndex), audioService.getCurrentItem()))
					{
						index = svcCurrentIndex;
						set = true;
					}

					// Otherwise the service's current item is searched for in our rows, first by
					// equals and then by uri without regard to case.
					if(!set)
					{
						AudioItem current = audioService.getCurrentItem();
						if(current != null)
						{
							// Find first a match by AudioItem#equals.

							if(playlist.items != null && current != null)
							{
								int itemsSize = playlist.items.size();
								for(int n = 0; n < itemsSize; n++)
								{
									AudioItem item = playlist.items.get(n);
									if(current.equals(item))
									{
										index = n;
										break;
									}
								}
							}

							// If no item matching the current one by AudioItem#equals and there's a current URI,
							// compare just the track URI.

							String currentUri = current.uri;

							if(index == -1)
							{
								if(playlist.items != null && currentUri != null)
								{
									int itemsSize = playlist.items.size();
									for(int n = 0; n < itemsSize; n++)
									{
										AudioItem item = playlist.items.get(n);
										if(currentUri.equalsIgnoreCase(item.uri))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}

					// The found index is applied only if it is valid for our playlist.
					if(playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied onto the playlist; savePlaylistState
				// stores it later.
				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private boolean isServicePlayingPlaylist()
	{
		// True whenever the service holds a playlist matching ours, whether or not audio is
		// playing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean writeAllowed = true;
		// Before Android M (API 23) apps may write system settings without asking, so true is
		// returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeAllowed = Settings.System.canWrite(this);
		}

		return writeAllowed;
	}

	private void setAsSound(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Only a writable mount is accepted; a read-only one gets the no-storage toast naming the
		// sound type.
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
		else
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if(item != null)
				{
					// Live streams cannot become sounds.
					if(item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Ringtones need phone support; notification and alarm sounds do not.
						if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// The work is done by SetRingtoneService, which gets the item, the
							// playlist folder and the type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jaldevio.airport.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jaldevio.airport.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jaldevio.airport.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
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
		}
	}

	private String soundTypeName(int ringtoneType)
	{
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}

		// Reached only for a type other than ringtone, notification or alarm; callers in this
		// class pass only those three.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private String describeItem(AudioItem item)
	{
		// Builds "title (artist, album, year) uri" with missing parts left out; for example title
		// "Song", artist "A", year "1999" and uri "u" give "Song (A, 1999) u". With no title only
		// the uri is used.
		String msg = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear)
				{
					msg = title + " (";
					if(hasArtist)
					{
						msg += artist;
						if(hasAlbum)
						{
							msg += ", " + album;
						}
						if(hasYear)
						{
							msg += ", " + year;
						}
					}
					else
					{
						if(hasAlbum)
						{
							msg += album;
							if(hasYear)
							{
								msg += ", " + year;
							}
						}
						else
						{
							if(hasYear)
							{
								msg += year;
							}
						}
					}

					msg += ")";
				}
				else
				{
					msg = title;
				}

				if(item.hasUri())
				{
					if(msg.length() > 0)
					{
						msg += " ";
					}

					msg += item.uri;
				}
			}
			else
			{
				if(item.uri != null && item.uri.length() > 0)
				{
					msg = item.uri;
				}
			}
		}
		// The result is always passed through listening_to, even when the description is empty.
		return getString(R.string.listening_to, msg);
	}

	private void updateSeekBar()
	{
		// The bar is looked up on each call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// The bar is enabled only while the service holds our playlist; otherwise it is
			// disabled and left as it is.
			if(audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is set here only when the view reference is clear, as after
					// playTrack or onStop.
					if(trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeUtils.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTimeText(TimeUtils.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// The poller starts only while playing; the Playing broadcast calls this again
					// when playback resumes.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each call; drags seek the service only when it holds
				// our playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeUtils.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitle(String statusText)
	{
		// The text is stored even if the view is missing, so onSaveInstanceState can keep it.
		this.statusText = statusText;

		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	private void startBlinking()
	{
		// The running flag stops a second post while a blink is already scheduled.
		if(blinker != null && !blinker.running)
		{
			blinker.handler.postDelayed(blinker.blinkRunnable, blinker.intervalMillis);
			blinker.running = true;
		}
	}

	private void stopBlinking()
	{
		// Nothing happens until currentTimeView has been looked up; afterwards the text is left
		// visible.
		if(blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.blinkRunnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			// First fully visible row, or 0 when none is, as when the list is empty;
			// refreshPlaylistView scrolls back to it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						// Playback state and current index are stored beside the scroll position
						// in the activity's own preferences.
						String state = playlist.playbackState.name();

						editor.putString("playerState", state);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void refreshModeIcons()
	{
		ShuffleMode shuffleMode = loadShuffleMode();
		updateShuffleIcon(shuffleMode);

		RepeatMode repeatMode = loadRepeatMode();
		updateRepeatIcon(repeatMode);
	}

	private void updateShuffleIcon(ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			// Shuffle on keeps the current drawable with the normal tint, while shuffle off uses
			// the plain icon with the active tint.
			switch(mode)
			{
				case SHUFFLE:
					shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			// OFF uses the active tint; ONE_TRACK and ALL_TRACKS use the normal tint, and
			// ONE_TRACK also shows the single-repeat icon.
			switch(mode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeat.setColorFilter(color);
					repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void refreshPlaylistView()
	{
		if(recyclerView != null)
		{
			// The adapter is created once with this activity as its three listeners; later calls
			// only swap its playlist.
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				// Restores the scroll position saved by savePlaylistState.
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh starts row 0 only when the service is loading a track, or is
			// paused on a playlist other than ours.
			if(refreshPending && playlist != null && audioService != null)
			{
				boolean forcePlayIfPaused = false;

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isLoadingTrack())
				{
					forcePlayIfPaused = true;
				}
				else
				{
					if(audioService.isPaused())
					{
						if(!samePlaylist)
						{
							forcePlayIfPaused = true;
						}
					}
				}

				if(forcePlayIfPaused)
				{
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	private void playTrack(int index)
	{
		if(playlist != null)
		{
			// The row is selected even when nothing can play.
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter's playlist, so a row index past the adapter's list
		// yields no item.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null)
		{
			PlaylistAdapter itemsAdapter = (PlaylistAdapter) adapter;
			if(itemsAdapter.playlist != null)
			{
				item = itemsAdapter.playlist.getItem(index);
			}
		}

		// Nothing plays without an item or a bound service.
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jaldevio.airport.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached view makes updateSeekBar set the new track's title.
			trackTitleView = null;

			// If the connection has not arrived, the play intent is also used to bind.
			if(!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void hideProgressIndicator()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Cleared even when there is no menu item, so a later onCreateOptionsMenu does not show a
		// spinner that is no longer wanted.
		progressPending = false;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener positiveClickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener);
		// Both buttons share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, positiveClickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	private void applyThemeColors(int themeColor)
	{
		// -1 reads the normal colour from the toolbar theme's style; any other value is a swatch
		// colour used as it is.
		if(themeColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				int style = ThemeUtils.resolveStyle(this, themeId);
				int color = ThemeUtils.readColor(style);
				normalColor = color;
			}
		}
		else
		{
			normalColor = themeColor;
		}

		// activeColor starts equal to normalColor and takes the theme style's colour when the
		// theme defines one, with normalColor as the fallback.
		activeColor = normalColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			int style = ThemeUtils.resolveStyle(this, themeId);
			activeColor = ThemeUtils.readColor(style, normalColor);
		}

		// Play, pause, prev, next and both time labels get the normal colour; shuffle and repeat
		// get the active colour.
		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if(playBtn != null)
		{
			playBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if(pauseBtn != null)
		{
			pauseBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if(title != null)
		{
			title.setTextColor(normalColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(normalColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null)
		{
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(normalColor);
		}
	}

	private RepeatMode loadRepeatMode()
	{
		RepeatMode repeatMode = null;
		// Modes live in a shared preferences file named "com.jaldevio.airport.AudioActivity",
		// which setRepeatMode and setShuffleMode write.
		SharedPreferences prefs = getSharedPreferences("com.jaldevio.airport.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// An absent key gives OFF; a stored name that is not a RepeatMode makes valueOf throw.
			String stateStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(stateStr);
		}
		// The playlist, service and OFF fallbacks apply only when no preferences object was
		// returned.
		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.jaldevio.airport.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// Same lookup for the shuffle key, with SEQUENTIAL as the default.
			String stateStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(stateStr);
		}
		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.jaldevio.airport.Audio196804.PlaylistManager.action.SAVE", null, this,
				Audio196804_PlaylistManager.class);
		intent.putExtra("com.jaldevio.airport.PlaylistManager.extra.FILENAME", GLOB_PLAYLIST_FILENAME);
		// The playlist goes through the manager's static slot before the SAVE intent is sent.
		Audio196804_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setShuffleMode(ShuffleMode mode, String toastMsg)
	{
		if(playlist != null)
		{
			// Shuffle on reshuffles our playlist; shuffle off only changes the mode.
			playlist.shuffleMode = mode;

			if(mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's playlist gets the same mode and, when shuffling, a copy of our order if
		// the sizes agree or the service list is empty; for example a 10-row order copies onto 10
		// service items, while 8 service items shuffle on their own.
		Playlist svc = audioService != null ? audioService.getPlaylist() : null;
		if(svc != null)
		{
			boolean shuffled = false;

			svc.shuffleMode = mode;

			if(mode == ShuffleMode.SHUFFLE)
			{
				if(playlist != null && playlist.shuffleOrder != null)
				{
					if(svc.items == null || svc.items.size() == 0 || playlist.shuffleOrder.size() == svc.items.size())
					{
						svc.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);

						shuffled = true;
					}
				}

				if(!shuffled)
				{
					svc.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Stored under PLAYLIST_MODE so icons and menus read the same mode back.
		SharedPreferences prefs = getSharedPreferences("com.jaldevio.airport.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	private void setRepeatMode(RepeatMode mode, String toastMsg)
	{
		// The service and the playlist both get the new repeat mode before it is stored.
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.jaldevio.airport.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	private void showToast(String msg)
	{
		if(msg != null && msg.length() > 0)
		{
			// One Toast is reused, so quick taps replace its text instead of queueing new toasts.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String timeStr)
	{
		// The view is looked up once and cached; the blinker toggles the same view.
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeStr);
		}
	}

	private void resetSeekBar()
	{
		// Resets the bar and the current time without touching the total time.
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String timeStr)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeStr);
		}
	}

	void setTrackInfo(AudioItem item, StreamInfo info)
	{
		// Uses the platform line separator, so track-info lines break the same way on any device.
		final String delim = System.getProperty("line.separator");

		// The empty StreamInfo is detected by reference, so only the shared empty instance takes
		// the short path.
		if(info == null || info == StreamInfo.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			if(info.getTitle().length() > 0)
			{
				// A stream title is added under the row title after a blank line, for example
				// "Station", two line breaks, then the stream's song.
				trackInfoTitle = item.title + delim + delim + info.getTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// The Shoutcast block lists online or offline, current and total listeners, peak,
			// maximum and bitrate, one per line.
			trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					+ delim
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.totalListeners) + delim
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + delim
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + delim
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}

		// Artist, album and year are always blank here, so onPrepareDialog hides those sections;
		// the description comes from the row.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Fetch markers are cleared at once, so a later save or cancel no longer treats the fetch
		// as running.
		infoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			// Posted so the dialog change runs on the main thread after the callback, removing the
			// progress dialog before the info dialog opens at the top of its scroll.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(item.uri);
				}
			});
		}
	}
}
