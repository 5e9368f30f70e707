/*
 * Shows a list of audio tracks, drives a bound playback service and a bound cache service, and
 * keeps the on-screen controls in step with the local broadcasts those services send. The playlist
 * is either built at once from resource arrays or obtained from a separate playlist manager
 * service that loads, expands and saves it; each manager reply replaces the playlist field, hands
 * the new list to the playback service and starts a cache sync. Playback broadcasts drive the play
 * and pause buttons, the seek bar, the time texts and a blinking elapsed time while paused. A
 * background task reconciles each row's cache entry with the files on disk and with the service's
 * current track. Services are bound and receivers registered in onStart, and both are undone in
 * onStop, so every callback below runs only between those two.
 */
package com.calmenix.zahirhabibullahapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

import com.calmenix.zahirhabibullahapp.AudioService.PlaybackState;
import com.calmenix.zahirhabibullahapp.CacheItem.CacheState;
import com.calmenix.zahirhabibullahapp.Playlist.PlaylistExpander;
import com.calmenix.zahirhabibullahapp.Playlist.PlaylistSource;
import com.calmenix.zahirhabibullahapp.Playlist.RepeatMode;
import com.calmenix.zahirhabibullahapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio153562 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Receives the cache service's loaded, downloaded and deleted broadcasts, registered in
    * onStart. Each one restarts the cache sync, which cancels any sync still running, so the rows
    * are reconciled against the cache's latest entries and files.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         startCacheSync();
      }
   }

   /**
    * Mirrors playback service broadcasts onto the controls. Every action is dropped unless the
    * service is playing this activity's playlist, so playback of another list never changes these
    * controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // The guard runs before the action is examined, so even error messages from the service
         // are ignored while it plays another list.
         if (!isServicePlayingPlaylist())
         {
            return;
         }

         if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.example.audioplayer.extra.STATE");
            intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
            // constant, and NullPointerException when the state extra is missing.
            PlaybackState playbackState = PlaybackState.valueOf(stateString);

            switch (playbackState)
            {
               // Preparing means a new track is loading: the title takes the service's now-playing
               // text, the pause button shows, any blinking stops and the position and elapsed
               // time go back to zero.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               case Playing:
               {
                  // refreshPlaybackUi reloads the seek bar max, position and time texts and, while
                  // playing, schedules progressUpdater; the explicit call after it then forces the
                  // pause button visible.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               }
               case Paused:
               {
                  // Paused shows the play button and starts titleBlinker, which keeps toggling the
                  // elapsed time until a later state calls stopTitleBlink.
                  updatePlayPauseButtons(false);
                  if (titleBlinker != null)
                  {
                     titleBlinker.start();
                  }
                  break;
               }
               case Stopped:
               {
                  // seekBar is nulled in onStop, so it is looked up again here before it is reset.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTitleBlink();
                  // A stopped service blanks the title unless the title already reads the no-track
                  // text, in which case that message is kept.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }
               default:
                  break;
            }

            // Rows are rebound after every state change so each row can reflect the new playback
            // state; recyclerView is set in onCreate, before onStart registers this receiver.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position extra goes straight into the seek bar, whose max refreshPlaybackUi
               // sets from getDuration, so both use the service's position unit; a missing extra
               // reads as 0.
               int seekPosition = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlaying = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
            // A missing or empty text becomes the no-track string. A nonempty text is replaced by
            // an empty one when the service is stopped and the title already shows something other
            // than no-track, so a stopped player does not put a stale track name back.
            if (nowPlaying == null || nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.no_track);
            }
            else
            {
               if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlaying = "";
               }
            }
            setTrackTitle(nowPlaying);
         }
         else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.example.audioplayer.broadcast.ERROR".equals(action))
         {
            // A service error message replaces the title; an error with no message leaves the
            // title unchanged.
            String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Reconciles cache entries for the rows of the owner's playlist on a worker thread and reports
    * whether any entry changed, so onPostExecute can redraw the list only when needed. owner must
    * be set before execute, which startCacheSync does.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * The activity whose playlist, playback service and cache service this task reads; every
       * field access in doInBackground goes through it.
       */
      Audio153562 owner;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Boolean doInBackground(Void... parms)
      {
         boolean itemUpdated = false;

         if (owner.playlist != null && owner.audioCacheService != null)
         {
            // When caching is disabled canDelete is false, so every isCached test below fails:
            // flagged entries lose their flag and downloaded entries drop to NONE.
            boolean canDelete = CacheSettings.isEnabled();
            boolean autoDownload = CacheSettings.isAutoDownload();
            boolean servicePlayingPlaylist = false;

            // With a bound playback service the loop also matches each row against the service's
            // current track to mark it playing, streaming or paused and to clear stale playing
            // marks; without a service only the flag and downloaded checks run.
            if (owner.audioService != null)
            {
               servicePlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
               // When the service plays another list, currentItem is AudioItem.empty();
               // isCurrentItem is then never acted on, since every use below also needs
               // servicePlayingPlaylist.
               AudioItem currentItem = servicePlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
               int i = 0;
               int count = owner.playlist.size();

               for (; i < count; i++)
               {
                  // Cancellation is checked once per row, so cancel(true) from startCacheSync or
                  // onStop stops the loop between items; rows already handled keep their updates.
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     // Cache entries are looked up by the item's url, so the same url in two rows
                     // shares one entry.
                     String key = item.url;
                     boolean isCurrentItem = item.matches(currentItem);

                     if (owner.audioCacheService.hasCacheItem(key))
                     {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                        // A flagged entry keeps its flag only if caching is enabled and a nonempty
                        // fileName names a file that exists under getCacheFilePath. For example a
                        // fileName of "" fails the length test, the disk is not checked, and the
                        // flag is cleared.
                        if (cacheItem.flag)
                        {
                           boolean isCached = canDelete &&
                              owner.audioCacheService != null &&
                              cacheItem.fileName != null &&
                              cacheItem.fileName.length() > 0 &&
                              (new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists();

                           if (!isCached)
                           {
                              owner.audioCacheService.setItemFlag(key, false);
                              itemUpdated = true;
                           }
                        }
                        else
                        {
                           // An unflagged entry in DOWNLOADED state is flagged when its file
                           // exists and reset to NONE when it does not; either way it counts as an
                           // update.
                           if (cacheItem.state == CacheState.DOWNLOADED)
                           {
                              boolean isCached = canDelete &&
                                 owner.audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 &&
                                 (new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists();

                              if (isCached)
                              {
                                 owner.audioCacheService.setItemFlag(key, true);
                              }
                              else
                              {
                                 owner.audioCacheService.setItemStatus(key, CacheState.NONE);
                              }

                              itemUpdated = true;
                           }
                        }

                        // The state is read from the cacheItem fetched above. QUEUED entries are
                        // handed to the download queue only when auto download is on and the item
                        // is downloadable and not live.
                        CacheState cacheState = cacheItem.state;
                        if (autoDownload && cacheState == CacheState.QUEUED)
                        {
                           if (item.isDownloadable() && !item.source.isLive())
                           {
                              owner.audioCacheService.enqueueDownload(item.url);
                           }
                        }
                        else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                        {
                           // A row marked PLAYING or STREAMING is demoted to STOPPED unless it is
                           // the current track of a service playing this list, which clears marks
                           // left from earlier tracks.
                           if (!servicePlayingPlaylist || !isCurrentItem)
                           {
                              owner.audioCacheService.setItemStatus(key, CacheState.STOPPED);
                              itemUpdated = true;
                           }
                        }
                     }

                     // This block is outside the hasCacheItem test, so the current track's state
                     // is written from the live service even when the row had no cache entry yet.
                     // Playing chooses STREAMING or PLAYING by isStreaming, paused writes PAUSED,
                     // and any other state leaves the entry as it is.
                     if (servicePlayingPlaylist && isCurrentItem)
                     {
                        if (owner.audioService.isPlaying())
                        {
                           if (owner.audioService.isStreaming())
                           {
                              owner.audioCacheService.setItemStatus(key, CacheState.STREAMING);
                           }
                           else
                           {
                              owner.audioCacheService.setItemStatus(key, CacheState.PLAYING);
                           }

                           itemUpdated = true;
                        }
                        else if (owner.audioService.isPaused())
                        {
                           owner.audioCacheService.setItemStatus(key, CacheState.PAUSED);
                           itemUpdated = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a playback service only flags and downloaded files are reconciled;
               // playing, streaming and paused marks are left untouched.
               int i = 0;
               int count = owner.playlist.size();

               for (; i < count; i++)
               {
                  if (isCancelled())
                  {
                     break;
                  }

                  AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     String key = item.url;
                     if (owner.audioCacheService.hasCacheItem(key))
                     {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                        if (cacheItem.flag)
                        {
                           boolean isCached = canDelete &&
                              owner.audioCacheService != null &&
                              cacheItem.fileName != null &&
                              cacheItem.fileName.length() > 0 &&
                              (new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists();

                           if (!isCached)
                           {
                              owner.audioCacheService.setItemFlag(key, false);
                              itemUpdated = true;
                           }
                        }
                        else
                        {
                           if (cacheItem.state == CacheState.DOWNLOADED)
                           {
                              boolean isCached = canDelete &&
                                 owner.audioCacheService != null &&
                                 cacheItem.fileName != null &&
                                 cacheItem.fileName.length() > 0 &&
                                 (new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists();

                              if (isCached)
                              {
                                 owner.audioCacheService.setItemFlag(key, true);
                              }
                              else
                              {
                                 owner.audioCacheService.setItemStatus(key, CacheState.NONE);
                              }

                              itemUpdated = true;
                           }
                        }

                     }
                  }
               }
            }
         }

         // false means no row changed, so the list is not redrawn.
         return itemUpdated;
      }

      @Override
      protected void onPostExecute(Boolean updated)
      {
         // AsyncTask calls onCancelled instead of this method for a cancelled task, so the
         // isCancelled test is a second guard; the redraw runs on the main thread.
         if (!isCancelled() && updated && owner.recyclerView != null)
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Runs a new CacheSyncTask, cancelling the one before it.
    */
   private void startCacheSync()
   {
      if (cacheTask != null)
      {
         cacheTask.cancel(true);
      }
      // A new task is built for each sync because an AsyncTask instance can be executed only once.
      cacheTask = new CacheSyncTask();
      cacheTask.owner = this;
      cacheTask.execute();
   }

   /**
    * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
    * playlist, NOT_LOADED starts an expansion from resources, and an ERROR with ERROR_EXPANDING
    * stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         String statusString = null;

         if ("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced: true when a service is bound and
            // either holds no playlist or holds one matching the list being replaced; false when
            // no service is bound.
            boolean servicePlayingPlaylist = !(audioService == null ||
               (audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().matches(playlist)));

            // The saved repeat and shuffle modes are carried onto the incoming playlist so a
            // reload never resets the user's choices.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio153562_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // syncServicePlaylist hands the new list to the service, keeping its current track
               // selected when the lists match.
               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The loaded list is saved back through the manager, and savePlaylist also makes it
               // the manager's current playlist.
               savePlaylist();
               startCacheSync();

               // This covers the case where syncServicePlaylist returned early because the
               // service's list no longer matched the new one while it did match the old one.
               if (servicePlayingPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlaybackUi();

               // refreshPlaybackUi never starts the blinker, so a service already paused on this
               // list needs it started here.
               if (audioService != null && isServicePlayingPlaylist())
               {
                  PlaybackState serviceState = audioService.getPlaybackState();
                  if (serviceState == PlaybackState.Paused)
                  {
                     if (titleBlinker != null)
                     {
                        titleBlinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved list could be loaded, so the list is expanded from the resource arrays; the
            // manager answers with EXPANDED, handled below.
            expandPlaylist();
         }
         else if ("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same adoption as for LOADED, except that the expand request already asked the
            // manager to save, and the playback controls are not refreshed here.
            boolean servicePlayingPlaylist = !(audioService == null ||
               (audioService.getPlaylist() != null &&
                  !audioService.getPlaylist().matches(playlist)));
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
      
            Playlist newPlaylist = Audio153562_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (servicePlayingPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               startCacheSync();
            }

            // The refresh animation stops even when the manager returned no playlist.
            stopRefreshAnimation();
         }
         else if ("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.example.player.Audio153562.PlaylistManager.broadcast.ERROR".equals(action))
         {
            statusString = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   // Hands the reloaded playlist to the service, keeping the service's current track selected in it
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null)
         {
            Playlist.reset();

            // When the service still holds this activity's current list, the index logic is
            // skipped; otherwise a service list that does not match the new list is left alone and
            // nothing is handed over.
            if (!currentPlaylist.isSameAs(playlist))
            {
               if (!currentPlaylist.matches(newPlaylist))
               {
                  return;
               }

               // The service list's current index is kept if it still points at the service's
               // current item; otherwise the new list is searched for that item, then for its url.
               // For example, if the service plays a track now at row 2 of the new list, indexOf
               // returns 2 and row 2 becomes current.
               int currentIndex = currentPlaylist.getCurrentIndex();
               if (currentIndex == -1 ||
                  !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentServiceItem = audioService.getCurrentItem();
                  if (currentServiceItem != null)
                  {
                     currentIndex = newPlaylist.indexOf(currentServiceItem);
                     if (currentIndex == -1)
                     {
                        currentIndex = newPlaylist.indexOf(currentServiceItem.url);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }

               // A -1 from the searches goes through isValidIndex, which decides whether the new
               // list's current index is changed.
               if (newPlaylist.isValidIndex(currentIndex))
               {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }

            // The new list takes the service's playback state, which saveListPosition later stores
            // under PLAYER_STATE_KEY.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         // As at every setPlaylist call in this class, startIndex is reset to 0 with each
         // handover.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Receives the set-tone service's success and error broadcasts, registered in onStart; both
    * branches leave the screen unchanged.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.example.audioplayer.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Builds the share text as title, then an optional parenthesised list of artist, album and
    * year, then the url, wrapped by the listening_to string. For example title "Song", empty
    * artist, album "Live", year "1999" and url "a.mp3" give "Song (Live, 1999) a.mp3". Without a
    * title only the url is used, and with neither the format receives an empty argument.
    */
   private String describeTrack(AudioItem audioItem)
   {
      String trackTitle = "";

      if (audioItem != null)
      {
         String albumName = audioItem.album;
         String artistName = audioItem.artist;
         String trackYear = audioItem.year;
         String songTitle = audioItem.title;

         if (songTitle != null && songTitle.length() > 0)
         {
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;

            // The parentheses are added only when at least one of artist, album or year is
            // nonempty, and the parts are joined by ", " in that order.
            if (hasArtist || hasAlbum || hasYear)
            {
               songTitle += " (";

               if (hasArtist)
               {
                  songTitle += artistName;

                  if (hasAlbum)
                  {
                     songTitle += ", " + albumName;
                  }

                  if (hasYear)
                  {
                     songTitle += ", " + trackYear;
                  }
               }
               else
               {
                  if (hasAlbum)
                  {
                     songTitle += albumName;

                     if (hasYear)
                     {
                        songTitle += ", " + trackYear;
                     }
                  }
                  else
                  {
                     if (hasYear)
                     {
                        songTitle += trackYear;
                     }
                  }
               }

               songTitle += ")";
            }

            // songTitle is nonempty here, so the url always follows a space.
            if (audioItem.hasUrl())
            {
               if (songTitle.length() > 0)
               {
                  songTitle += " ";
               }

               songTitle += audioItem.url;
            }

            trackTitle = songTitle;
         }
         else
         {
            String url = audioItem.url;
            if (url != null && url.length() > 0)
            {
               trackTitle = audioItem.url;
            }
         }
      }

      return getString(R.string.listening_to, trackTitle);
   }

   /**
    * Remembers the request code and row in the pending fields so the permission result can finish
    * the job. With storage permission already granted it sets the tone at once and clears the
    * pending fields; otherwise it asks, first through an explanation dialog when the platform says
    * a rationale should be shown, and the answer arrives in onRequestPermissionsResult under the
    * same code.
    */
   private void saveMediaWithPermission(int requestCode, int selectedTrack)
   {
      pendingRequestCode = requestCode;
      pendingRequestTrack = selectedTrack;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED)
      {
         boolean shouldRequest = false;
         // The platform reports that a rationale should be shown after the user has refused the
         // permission once without choosing not to be asked again.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            shouldRequest = true;
         }

         if (shouldRequest)
         {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener confirmListener =
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int buttonID)
                  {
                     switch (buttonID)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // The request carries pendingRequestCode so onRequestPermissionsResult
                           // can map it back to a tone type.
                           ActivityCompat.requestPermissions(Audio153562.this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        }
                        // Cancel shares this listener with OK, so any button other than OK clears
                        // the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:        
                        default:
                        {
                           pendingRequestCode = -1;
                           pendingRequestTrack = -1;
                           break;
                        }
                     }
                  }
               };
            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingRequestTrack = -1;
                  }
               };

            showConfirmDialog(message, confirmListener, cancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(Audio153562.this,
               new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
      else
      {
         // Request codes map to RingtoneManager types; RET_NONE and unknown codes do nothing, but
         // the pending request is still cleared.
         switch (requestCode)
         {
            case RET_RINGTONE:
            {
               setAsRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case RET_NOTIFICATION_SOUND:
            {
               setAsRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case RET_ALARM_SOUND:
            {
               setAsRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
               break;
            }
            case RET_NONE:
            default:
            {
               break;
            }
         }

         pendingRequestCode = -1;
         pendingRequestTrack = -1;
      }
   }

   /**
    * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; onCreate
    * passes 0 when track info was shown or being fetched and ONE_DAY otherwise, and onRestart
    * passes ONE_DAY. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void refreshPlaylist(long maxAge)
   {
      Intent actionIntent =
         new Intent("com.example.player.Audio153562.PlaylistManager.action.LOAD", null, this, Audio153562_PlaylistManager.class);

      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.FILENAME",
         "Audio153562_playlist.json");
      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAge);

      this.startService(actionIntent);
   }

   /**
    * Created with the activity on the main thread, so runnables posted from task callbacks run on
    * the main thread, where dialogs may be shown and removed.
    */
   private final Handler handler = new Handler();

   /**
    * Text for the track-info dialog, filled by showTrackInfo, read by onPrepareDialog and saved in
    * the instance state so the dialog can be rebuilt after the activity is recreated.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * The item whose info is being fetched; it is saved as "GettingTrackInfo", and its presence in
    * onCreate makes the playlist reload with a max age of 0.
    */
   AudioItem pendingItem;
   /**
    * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask metadataTask;
   /**
    * Holds the url of the last stream whose fetch returned no info, so isNewHtml can skip fetching
    * it again; volatile makes a write from a callback thread visible to later reads.
    */
   volatile String lastBadHtml;
   /**
    * Scroll offset of the description inside the dialog, captured in onSaveInstanceState and
    * applied again in onPrepareDialog.
    */
   int trackInfoScrollY;

   /**
    * The dialog work is posted to the handler, so this may be called from a task callback.
    * Clearing metadataTask and pendingItem stops a later saved state from restarting the lookup.
    * tags holds a file's tags, and is null for a stream.
    */
   private void showTrackInfo(AudioItem item, TrackInfo info, TrackMetadata tags)
   {
      metadataTask = null;
      pendingItem = null;

      handler.post(new Runnable()
      {
         public void run()
         {
            removeDialog(ID_DIALOG_PROGRESS);
            String lineReturn = System.getProperty("line.separator");
            // Only non-empty info fills the stream block; the title gets the description appended
            // after a blank line when there is one.
            if (info != null && info != TrackInfo.empty())
            {
               String description = info.getDescription();
               trackInfoTitle = description.length() > 0 ? item.title + lineReturn + lineReturn + description : item.title;

               // Any nonzero online value counts as online.
               String online = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
               String currentListeners =
                  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
               String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
               String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
               String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

               // description is reused here for the five-line stats block: online status, current
               // and unique listeners, peak, maximum and bitrate.
               description = online + lineReturn;
               description += currentListeners + lineReturn;
               description += peakListeners + lineReturn;
               description += maxListeners + lineReturn;
               description += bitrate;

               trackInfoShoutcast = description;
            }
            else
            {
               trackInfoTitle = item.title;
               trackInfoShoutcast = "";
            }

            // Artist, album and year come from a file's tags. They are empty for a stream and
            // for a tag the file does not hold.
            trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
            trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
            trackInfoYear = tags != null && tags.year != null ? tags.year : "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            // showingTrackInfo must be set before showDialog, because onPrepareDialog fills the
            // views only while it is true.
            showingTrackInfo = true;
            showDialog(ID_DIALOG_TRACK_INFO);
            isNewHtml(item.url);
         }
      });
   }


   /**
    * True while the track-info dialog is on screen; the dialog's OK and cancel clear it, and a
    * saved true makes onCreate reload the playlist with a max age of 0.
    */
   boolean showingTrackInfo;

   /**
    * Applies a shuffle mode to this list and to the service's list, saves it in the mode
    * preferences and shows the message, if any, as a toast.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE)
         {
            // The service list is shuffled only when hasSameOrder reports that it differs from
            // this list, so a list already shuffled above is not shuffled a second time.
            if (playlist == null ||
               !servicePlaylist.hasSameOrder(playlist))
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences preferences = getModePreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null)
         {
            String playMode = shuffleMode.name();
            editor.putString(PLAYLIST_MODE_KEY, playMode);
            // commit writes synchronously, and getShuffleMode reads this key first, so from now on
            // the saved value wins over the playlist's own field.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         setToast(message);
      }
   }

   /**
    * Tints the shuffle indicator with accentColor for SHUFFLE and toolbarColor otherwise; both
    * colours come from applyThemeColors, and SHUFFLE keeps whatever drawable is already set.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode)
   {
      ImageButton ib =
         (ImageButton)findViewById(R.id.indicator_shuffle);
      if (ib != null)
      {
         int color = toolbarColor;

         switch (shuffleMode)
         {
            case SHUFFLE:
            {
               color = accentColor;
               break;
            }
            case SEQUENTIAL:
            {
               ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               break;
            }
            default:
            {
               ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = toolbarColor;
               break;
            }
         }

         ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the repeat mode on the service through its own setter, on this list's field and in the
    * mode preferences under REPEAT_MODE_KEY, then shows the message, if any.
    */
   private void setRepeatMode(RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences preferences = getModePreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();

         if (editor != null)
         {
            String playMode = repeatMode.name();
            editor.putString(REPEAT_MODE_KEY, playMode);
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         setToast(message);
      }
   }

   /**
    * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; ONE_TRACK and
    * ALL_TRACKS end tinted with accentColor, while OFF and unknown modes end with toolbarColor.
    */
   private void updateRepeatIndicator(RepeatMode repeatMode)
   {
      ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         int color = toolbarColor;

         switch (repeatMode)
         {
            case ONE_TRACK:
            {
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;
            }
            case ALL_TRACKS:
            {
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;
            }
            case OFF:
            {
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = toolbarColor;
               break;
            }
            default:
            {
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = toolbarColor;
               break;
            }
         }

         iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OK and Cancel both report to confirmListener, which tells them apart by button id; back or a
    * tap outside reports to cancelListener.
    */
   private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener confirmListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

      dialog_builder
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, confirmListener)
         .setNegativeButton(android.R.string.cancel, confirmListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Exactly one of play and pause is visible: pause only when playing and the service is on this
    * list. The buttons are looked up lazily because either may not have been found yet.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean buttonState = isPlaying && isServicePlayingPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (buttonState)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (buttonState)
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
    * True for a non-null url that differs from lastBadHtml. For example, after stream "s1"
    * returned no info, lastBadHtml is "s1", isNewHtml("s1") is false and the info dialog opens
    * without a fetch.
    */
   private boolean isNewHtml(String html)
   {
      if (html != null && !html.equals(lastBadHtml))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Explains, then opens the system screen that grants this app the right to change system
    * settings; the result returns to onActivityResult under RC_SETTINGS_MANAGE_WRITE, which goes
    * on to the storage permission step.
    */
   private void requestWriteSettingsPermission(int requestCode, int selectedTrack)
   {
      pendingRequestCode = requestCode;
      pendingRequestTrack = selectedTrack;

      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener confirmListener =
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int buttonID)
            {
               switch (buttonID)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     settingsIntent.setData(Uri.parse("package:com.example.audioapp"));
                     startActivityForResult(settingsIntent, RC_SETTINGS_MANAGE_WRITE);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:        
                  default:
                  {
                     pendingRequestCode = -1;
                     pendingRequestTrack = -1;
                     break;
                  }
               }
            }
         };
      DialogInterface.OnCancelListener cancelListener =
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingRequestTrack = -1;
            }
         };

      showConfirmDialog(message, confirmListener, cancelListener);
   }

   /**
    * One Toast is reused so consecutive messages update its text instead of stacking new toasts.
    */
   private void setToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(Audio153562.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * A swatch of -1 means none: the primary colour of the toolbar_theme attribute is used when it
    * resolves, otherwise accentColor keeps its value, initially 0xDFFFFFFF. accentColor tints
    * play, pause, previous, next and the title and time texts; toolbarColor tints the shuffle and
    * repeat indicators.
    */
   private void applyThemeColors(int toolbarSwatch)
   {
      if (toolbarSwatch == -1)
      {
         int toolbarAttrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarAttrResId != 0)
         {
            Context widgetTheme = ThemeUtils.getThemedContext(this, toolbarAttrResId);
            toolbarSwatch = ThemeUtils.getPrimaryColor(widgetTheme);
            this.accentColor = toolbarSwatch;
         }
      }
      else
      {
         this.accentColor = toolbarSwatch;
      }
      // toolbarColor equals the accent unless the theme attribute resolves, in which case it
      // becomes the theme's secondary colour.
      this.toolbarColor = this.accentColor;

      int colorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (colorResId != 0)
      {
         Context widgetTheme = ThemeUtils.getThemedContext(this, colorResId);
         int secondaryColor = ThemeUtils.getSecondaryColor(widgetTheme, accentColor);
         toolbarColor = secondaryColor;
      }

      ImageView iv = (ImageView)findViewById(R.id.play);
      if (iv != null)
      {
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null)
      {
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null)
      {
         tv.setTextColor(accentColor);
      }

      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null)
      {
         tv.setTextColor(accentColor);
      }

      iv = (ImageView)findViewById(R.id.prev);
      if (iv != null)
      {
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.next);
      if (iv != null)
      {
         iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if (iv != null)
      {
         iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)findViewById(R.id.time_total);
      if (tv != null)
      {
         tv.setTextColor(accentColor);
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
    * item is not live and, for the ringtone type, the device has a phone; each failure shows a
    * toast and returns. Otherwise the item, the playlist folder and the type are sent to
    * SetRingtoneService, which answers by broadcast.
    */
   private void setAsRingtone(int selectedTrack, int type)
   {
      String playlistName = null;
      AudioItem selectedItem = null;

      if (!isExternalStorageMounted())
      {
         String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null)
      {
         if (playlist.isValidIndex(selectedTrack))
         {
            selectedItem = playlist.getItem(selectedTrack);
         }
         else
         {
            selectedItem = null;
         }

         if (selectedItem != null)
         {
            if (selectedItem.source.isLive())
            {
               String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
               Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               return;
            }

            // Only the ringtone type needs a phone radio; notification and alarm sounds pass on
            // devices without one.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }

            playlistName = playlist.folder;
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlistName);
            intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
   }

   private void setTotalTimeText(String formattedTime)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(formattedTime);
      }
   }

   /**
    * Makes the row current, hands this list to the service and asks it to play that index. The
    * item is read from the adapter, so a position the adapter cannot resolve plays nothing,
    * although the list's current index has already moved.
    */
   private void playTrackAt(int position)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? ((PlaylistAdapter)adapter).getItem(position) : null;
      if (audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent serviceIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

         serviceIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", position);

         startService(serviceIntent);

         // Clearing titleView makes the next setTrackTitle look the view up again.
         titleView = null;
         // When not yet bound, the service is bound and this returns without refreshing;
         // onServiceConnected refreshes the controls once the binding completes.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   private void setCurrentTimeText(String formattedTime)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(formattedTime);
      }
   }

   /**
    * Only the three RingtoneManager types have names; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type)
   {
      int resId;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            resId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            resId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM:
         {
            resId = R.string.alarm_sound;
            break;
         }
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(resId);
   }

   /**
    * statusText keeps the latest title even when the view is not found; the receivers compare
    * against it and onSaveInstanceState saves it.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(title);
      }
   }

   /**
    * Asks the manager to expand the playlist from the four resource arrays and save the result. An
    * expander carrying only the id, modes and owner class is built and set as the manager's
    * current playlist before the request. The refresh animation starts here and is stopped by
    * PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
    */
   private void expandPlaylist()
   {
      PlaylistExpander playlistExpander;
      Intent actionIntent =
         new Intent("com.example.player.Audio153562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio153562_PlaylistManager.class);

      playlistExpander = new PlaylistExpander(this);
      playlistExpander.id = "Audio153562/playlist_2";
      playlistExpander.source = PlaylistSource.AUTOMATIC;
      playlistExpander.shuffleMode = getShuffleMode();
      playlistExpander.repeatMode = getRepeatMode();
      playlistExpander.ownerClassName = getClass().getName();
      Audio153562_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio153562_track_files);
      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio153562_track_titles);
      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio153562_track_descriptions);
      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio153562_track_types);
      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.FILENAME",
         "Audio153562_playlist.json");

      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);

      startService(actionIntent);
      startRefreshAnimation();
   }

   /**
    * Creates the adapter the first time and later only swaps its playlist, then restores the saved
    * scroll position and, once both a list and a service exist, runs any pending autoplay.
    */
   private void refreshAdapter()
   {
      if (recyclerView != null)
      {
         RecyclerView.Adapter adapter = recyclerView.getAdapter();

         if (adapter == null)
         {
            adapter =
               new PlaylistAdapter(
                  this,
                  this,
                  this,
                  playlist,
                  R.layout.audio_list_row_audio153562);
            recyclerView.setAdapter(adapter);
         }
         else
         {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null)
            {
               playlistAdapter.setPlaylist(playlist);
            }
         }

         restoreListPosition();

         if (playlist != null && audioService != null)
         {
            // Autoplay starts only while the service is stopped, or paused on a different list.
            // Both requests are consumed in every case, so each runs at most once.
            if (autoPlayTrack >= 0)
            {
               boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
               if (audioService.isStopped() ||
                  (audioService.isPaused() && !isSamePlaylist))
               {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
               if (audioService.isStopped() ||
                  (audioService.isPaused() && !isSamePlaylist))
               {
                  playTrackAt(0);
               }
               autoPlayPending = false;
            }
         }
      }
   }

   /**
    * Modes live in a named private preferences file, while list positions use getPreferences,
    * which is private to this activity class.
    */
   private SharedPreferences getModePreferences()
   {
      SharedPreferences preferences =
         getSharedPreferences("com.example.audioapp.AudioActivity", MODE_PRIVATE);
      return preferences;
   }

   /**
    * The saved mode comes first; loadSavedRepeatMode returns OFF when nothing is saved, so the
    * fallbacks below run only when no preferences object is returned.
    */
   private RepeatMode getRepeatMode()
   {
      RepeatMode repeatMode = loadSavedRepeatMode();
      if (repeatMode == null)
      {
         if (playlist != null)
         {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null)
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

   private ShuffleMode getShuffleMode()
   {
      ShuffleMode shuffleMode = loadSavedShuffleMode();
      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null)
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

   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
   private static final String PLAYER_STATE_KEY = "playerState";
   private static final String CURRENT_TRACK_KEY = "currentTrack";
   private static final String LIST_POSITION_KEY = "listIndex";
   private static final String STATUS_TEXT_KEY = "StatusText";

   private RepeatMode loadSavedRepeatMode()
   {
      RepeatMode repeatMode = null;
      SharedPreferences preferences = getModePreferences();
      if (preferences != null)
      {
         String modeName = preferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
         // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
         // constant.
         repeatMode = RepeatMode.valueOf(modeName);
      }
      return repeatMode;
   }

   private ShuffleMode loadSavedShuffleMode()
   {
      ShuffleMode shuffleMode = null;
      SharedPreferences preferences = getModePreferences();
      if (preferences != null)
      {
         String modeName = preferences.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
         // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
         // constant.
         shuffleMode = ShuffleMode.valueOf(modeName);
      }
      return shuffleMode;
   }

   /**
    * Scrolls to the row saved by saveListPosition; with nothing saved it goes to row 0.
    */
   private void restoreListPosition()
   {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         int scrollPosition = preferences.getInt(LIST_POSITION_KEY, 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(scrollPosition);
         }
      }
   }

   /**
    * Stores the first fully visible row, with -1 meaning none fully visible stored as 0, together
    * with the playlist's playback state and current index. It runs on every pause and before a
    * refresh.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1)
         {
            position = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
               editor.putInt(LIST_POSITION_KEY, position);

               if (playlist != null)
               {
                  editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                  editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * The gate used throughout: true only with a bound service whose playlist matches this
    * activity's list.
    */
   private boolean isServicePlayingPlaylist()
   {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Before API 23 the right to change system settings is granted at install, so only newer
    * versions ask Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   /**
    * result starts true, so a missing TelephonyManager counts as having a phone; only
    * PHONE_TYPE_NONE makes it false.
    */
   private boolean hasPhoneService()
   {
      boolean result = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if (tm != null)
      {
         int phoneType = tm.getPhoneType();
         result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
      }
      return result;
   }


   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * progressAnimating records whether the animation still has to be started: true when the
    * refresh item does not exist yet, so onCreateOptionsMenu starts it later; false once the
    * spinning action view is set.
    */
   private void startRefreshAnimation()
   {
      boolean result = true;

      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
         result = false;
      }

      progressAnimating = result;
   }

   /**
    * Removing the action view restores the plain refresh icon; the flag is cleared even when the
    * menu item does not exist.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      progressAnimating = false;
   }

   /**
    * Looks the seek bar up on every call. With the service on this list it enables the bar, loads
    * max, position and both times and, while playing, schedules progressUpdater after ONE_SECOND;
    * a position or duration of -1 shows "0:00". Otherwise it disables and zeroes the bar, shows
    * the no-track title and stops any blinking. A new change listener is set on each call.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isServicePlayingPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is overwritten only when the view was dropped or the title is missing
               // or reads no-track, so a message already on screen is kept.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  String metatitle = audioService.getNowPlayingText();
                  setTrackTitle(metatitle);
               }

               int currentPosition = audioService.getPosition();
               String formattedPosition;
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  formattedPosition = TimeFormatter.format(currentPosition);
               }
               else
               {
                  seekBar.setProgress(0);
                  formattedPosition = "0:00";
               }
               setCurrentTimeText(formattedPosition);

               int duration = audioService.getDuration();
               formattedPosition = duration != -1 ? TimeFormatter.format(duration) : "0:00";
               setTotalTimeText(formattedPosition);

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, ONE_SECOND);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
               // Only user drags seek; programmatic setProgress calls pass fromTouch false, so
               // service position updates are not sent back as seeks.
               public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromTouch)
               {
                  if (fromTouch && audioService != null)
                  {
                     if (isServicePlayingPlaylist())
                     {
                        audioService.seekTo(seekPosition);
                     }
                     setCurrentTimeText(TimeFormatter.format(seekPosition));
                  }
               }
            });

            // Called even without a track, so the buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // With no service on this list, rows are redrawn so none keeps a playing mark.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * The manager saves its current playlist, so this list is set as current just before the SAVE
    * request.
    */
   private void savePlaylist()
   {
      Intent actionIntent =
         new Intent("com.example.player.Audio153562.PlaylistManager.action.SAVE", null, this, Audio153562_PlaylistManager.class);
      actionIntent.putExtra(
         "com.example.player.PlaylistManager.extra.FILENAME",
         "Audio153562_playlist.json");

      Audio153562_PlaylistManager.setCurrentPlaylist(playlist);
      startService(actionIntent);
   }

   /**
    * Visibility is restored after stopping because the blinker may have left the elapsed time
    * hidden; nothing happens before currentTimeView has been looked up.
    */
   private void stopTitleBlink()
   {
      if (titleBlinker != null && currentTimeView != null)
      {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // Blinks the elapsed time while playback is paused
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
   {
      // Toggles the elapsed time on each tick; titleBlinkVisible starts false, so the first tick
      // hides it and the second shows it.
      public void run()
      {
         if (currentTimeView != null)
         {
            if (titleBlinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });
   private boolean titleBlinkVisible = false;

   /**
    * Request code for the write-settings screen, kept apart from the RET_ codes that serve as
    * permission request codes.
    */
   private static final int RC_SETTINGS_MANAGE_WRITE = 50;

   /**
    * The RET_ codes also mark pending requests; RET_NONE, -1, equals the cleared value of
    * pendingRequestCode.
    */
   private static final int RET_NONE = -1;
   private static final int RET_RINGTONE = 1;
   private static final int RET_NOTIFICATION_SOUND = 2;
   private static final int RET_ALARM_SOUND = 3;

   /**
    * Context menu group ids; each entry's item id carries the row index, and onContextItemSelected
    * dispatches on the group.
    */
   private static final int RINGTONE_GROUP = 1;
   private static final int NOTIFICATION_SOUND_GROUP = 2;
   private static final int ALARM_SOUND_GROUP = 3;
   private static final int SHARE_GROUP = 4;
   private static final int TRACK_INFO_GROUP = 6;
   private static final int START_DOWNLOAD_THEN_PLAY_GROUP = 11;
   private static final int START_DOWNLOAD_GROUP = 12;
   private static final int CANCEL_DOWNLOAD_GROUP = 13;
   private static final int PLAY_GROUP = 14;
   private static final int MENU_ITEM_GROUP_CLICK = 15;
   private static final int PAUSE_GROUP = 16;
   private static final int STOP_GROUP = 17;
   private static final int RESET_GROUP = 18;
   private static final int DELETE_FILE_GROUP = 19;

   /**
    * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
    */
   private static final int ID_DIALOG_TRACK_INFO = 2;
   private static final int ID_DIALOG_PROGRESS = 3;

   /**
    * Milliseconds between seek bar updates while playing; the first update after a refresh waits
    * ONE_SECOND.
    */
   private static final int PROGRESS_INTERVAL = 1000;
   private static final long ONE_SECOND = 1000L;
   /**
    * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as the playlist reload max
    * age.
    */
   private static final long ONE_DAY = 86400000L;

   static private AndromoActivity.ParentChecker navigationHelper =
      new AndromoActivity.ParentChecker();

   /**
    * Passed to ResourceUtils.getResourceString when the share text would be empty.
    */
   int fallbackTextResId = -1;

   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver cacheReceiver;

   /**
    * -1 means no pending request; both are set before permission dialogs and cleared on refusal,
    * cancel or result.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestTrack = -1;
   private int themeColor;
   private Toast toast = null;
   private String statusText;

   /**
    * The sync currently running, cancelled and replaced by startCacheSync and cancelled in onStop.
    */
   private CacheSyncTask cacheTask;
   private boolean cacheBound;
   private PlayerType playerType = PlayerType.STREAM;
   private View trackInfoView;
   private CacheConnectionState pendingRequest;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private SeekBar seekBar;
   /**
    * Default colours used until applyThemeColors resolves the theme or a swatch arrives.
    */
   private int accentColor = 0xDFFFFFFF;
   private int toolbarColor = 0xDFFFFFFF;
   private boolean allowAlarmSound = false;

   /**
    * Row to autoplay, read from the launching intent, -1 for none; it is consumed by whichever of
    * refreshAdapter and onServiceConnected first finds both a list and a service.
    */
   private int autoPlayTrack = -1;
   private boolean autoPlayPending;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * This activity's list; manager broadcasts replace it, and onServiceConnected swaps in the
    * service's list when the two match.
    */
   private Playlist playlist;
   private boolean playlistExpandable;

   private AudioService audioService;
   /**
    * On connect: stores the service, refreshes the controls, starts the blinker when paused on
    * this list, and reconciles lists. An empty service gets this list, a matching service list
    * replaces this one, and a different nonempty list is left playing. Autoplay then runs.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }

      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioService = (AudioService)((ServiceBinder)service).service.get();
         serviceBound = true;
         refreshPlaybackUi();

         if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused)
         {
            if (titleBlinker != null)
            {
               titleBlinker.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else
            {
               boolean isSamePlaylist = playlist.matches(servicePlaylist);
               if (isSamePlaylist)
               {
                  // Adopting the service's object makes index and state changes made on either
                  // side visible to both through the one shared list.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter playlistAdapter =
                     (PlaylistAdapter)recyclerView.getAdapter();
                  if (playlistAdapter != null)
                  {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // Autoplay requested by the launching intent runs here whatever the service state is.
            // refreshAdapter only autoplays while the service is stopped, or paused on another
            // list.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }

         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }
   };

   private AudioCacheService audioCacheService;
   /**
    * On connect the cache service is given its file, starts merging in this activity's own cache
    * file, and a sync begins; a disconnect clears cacheBound and any pending request.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         pendingRequest = null;
      }

      public void onServiceConnected(ComponentName className, IBinder service)
      {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
         cacheBound = true;
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.startMergeAndDelete("Audio153562_cache.dat");
         startCacheSync();
      }
   };

   /**
    * Reposts itself every PROGRESS_INTERVAL while the service plays; it stops once playback stops
    * or once onStop has nulled seekBar. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
               }
            }
         }
      }
   };

   /**
    * serviceBound is true between connect and disconnect or onStop; bindRequested is true from
    * bindService until onStop, so onStart and playTrackAt do not bind twice.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;

   /**
    * Each flag gates both its context menu entry and the matching handler in
    * onContextItemSelected.
    */
   private boolean allowRingtone = false;
   private boolean allowNotificationSound = false;
   private boolean allowShare = false;
   private boolean showShareAction = false;

   /**
    * Set only when the refresh entry is kept in the menu, that is when refreshNeeded is true.
    */
   private MenuItem refreshMenuItem;
   private boolean progressAnimating;
   /**
    * True when the list is expandable; it decides whether the refresh menu entry exists.
    */
   private boolean refreshNeeded;

   /**
    * Set when a configuration instance is retained and cleared in onPause.
    */
   private boolean retainingInstance;

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return navigationHelper.check(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * The toolbar swatch colours the controls bar background, and the accent swatch, possibly -1,
    * goes to applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch)
   {
      if (toolbarSwatch != -1)
      {
         themeColor = toolbarSwatch;
         LinearLayout llo = (LinearLayout)findViewById(R.id.music_controls);
         if (llo != null)
         {
            llo.setBackgroundColor(themeColor);
         }
      }

      applyThemeColors(accentSwatch);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio153562_activity_title);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onTrackSelected(int position)
   {
      // Negative positions from the adapter are ignored.
      if (position < 0)
      {
         return;
      }
      else
      {
         playTrackAt(position);
         Analytics.trackEvent("Audio", "Play", "Audio153562");
      }
   }

   /**
    * Every entry uses the row index as its item id so the handler knows the row. Track info is
    * offered only for an existing item, and the ringtone entry also requires a phone.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int listIndex)
   {
      if (playlist != null && playlist.isValidIndex(listIndex))
      {
         AudioItem audioItem = playlist.getItem(listIndex);
         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_GROUP, listIndex, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (allowRingtone && hasPhoneService())
         {
            menu.add(RINGTONE_GROUP, listIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (allowNotificationSound)
         {
            menu.add(NOTIFICATION_SOUND_GROUP, listIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (allowAlarmSound)
         {
            menu.add(ALARM_SOUND_GROUP, listIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (allowShare)
         {
            menu.add(SHARE_GROUP, listIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Returning from the write-settings screen: if the right is now granted and a request is
      // pending, the flow continues to the storage permission step; otherwise the pending request
      // is dropped.
      if (requestCode == RC_SETTINGS_MANAGE_WRITE)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingRequestTrack != -1)
            {
               saveMediaWithPermission(pendingRequestCode, pendingRequestTrack);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         // Play always hands this list to the service and starts at its current index, or index 0
         // without a playlist, so pressing play switches the service to this list.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
               startService(playIntent);
               Analytics.trackEvent("Audio", "Play", "Audio153562");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // With the service on this list the step is delegated to it; otherwise only this
            // list's current index moves and the rows are redrawn.
            if (isServicePlayingPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
         else if (id == R.id.next)
         {
            if (isServicePlayingPlaylist())
            {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE from the saved mode, each with a
            // toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode)
            {
               case OFF:
               {
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS:
               {
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the row index; an id of -1 is passed to the base class.
      int selectedTrack = item.getItemId();
      if (selectedTrack == RET_NONE)
      {
         return super.onContextItemSelected(item);
      }

      int selectedGroup = item.getGroupId();

      switch (selectedGroup)
      {
         // Tone entries check the write-settings right first: with it the flow goes straight to
         // the storage permission step, and without it the user is sent to the settings screen,
         // whose result resumes the flow in onActivityResult.
         case RINGTONE_GROUP:
         {
            if (allowRingtone)
            {
               if (canWriteSettings())
               {
                  saveMediaWithPermission(RET_RINGTONE, selectedTrack);
               }
               else
               {
                  requestWriteSettingsPermission(RET_RINGTONE, selectedTrack);
               }
            }

            break;
         }
         case NOTIFICATION_SOUND_GROUP:
         {
            if (allowNotificationSound)
            {
               if (canWriteSettings())
               {
                  saveMediaWithPermission(RET_NOTIFICATION_SOUND, selectedTrack);
               }
               else
               {
                  requestWriteSettingsPermission(RET_NOTIFICATION_SOUND, selectedTrack);
               }
            }
            break;
         }
         case ALARM_SOUND_GROUP:
         {
            if (allowAlarmSound)
            {
               if (canWriteSettings())
               {
                  saveMediaWithPermission(RET_ALARM_SOUND, selectedTrack);
               }
               else
               {
                  requestWriteSettingsPermission(RET_ALARM_SOUND, selectedTrack);
               }
            }
            break;
         }
         // Only pendingItem is stored and the progress dialog shown; onPrepareDialog starts the
         // fetch, so a dialog restored after recreation fetches again.
         case TRACK_INFO_GROUP:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(selectedTrack);
               if (audioItem != null)
               {
                  pendingItem = audioItem;
                  showDialog(ID_DIALOG_PROGRESS);
               }
            }
            break;
         }
         case SHARE_GROUP:
         {
            Intent intent = null;

            if (allowShare)
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(selectedTrack);
                  if (audioItem != null)
                  {
                     String message = describeTrack(audioItem);
                     // describeTrack wraps its text in the listening_to format, so the fallback
                     // replaces only an empty result.
                     if (message.length() == 0)
                     {
                        message = getString(R.string.listening_to, ResourceUtils.getResourceString(this, fallbackTextResId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, message);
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

               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;
         }
         case PLAY_GROUP:
         case MENU_ITEM_GROUP_CLICK:
         {
            playTrackAt(selectedTrack);
            Analytics.trackEvent("Audio", "Play", "Audio153562");
            break;
         }
         case PAUSE_GROUP:
         {
            // Pause and stop act only when the service is on this playlist and isCurrentIndex allows
            // the track.
            if (audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack))
            {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(playIntent);
            }

            break;
         }
         case STOP_GROUP:
         {
            if (audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack))
            {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(playIntent);
            }
            break;
         }
         // Resetting zeroes the row's saved cache progress; when the row is the service's current
         // track on this list, playback also seeks to 0. Rows are redrawn only if something
         // changed.
         case RESET_GROUP:
         {
            boolean updateList = false;

            if (audioService != null && playlist != null)
            {
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                     String cacheKey = playlist.getItemKey(selectedTrack);
                     audioCacheService.setItemProgress(cacheKey, 0);
                  }
                  updateList = true;
               }
               else if (audioCacheService != null)
               {
                  String cacheKey = playlist.getItemKey(selectedTrack);
                  audioCacheService.setItemProgress(cacheKey, 0);
                  updateList = true;
               }
               
               if (updateList)
               {
                  RecyclerView.Adapter adapter =
                     recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // With the cache service bound the url is queued directly; unbound, the service is
         // started with a DOWNLOAD intent that asks for no autoplay.
         case START_DOWNLOAD_GROUP:
         {
            Intent serviceIntent = null;

            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(selectedTrack);
               if (audioItem != null)
               {
                  if (audioItem.isDownloadable() && !audioItem.source.isLive())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.enqueueDownload(audioItem.url);
                     }
                     else
                     {
                        serviceIntent =
                           new Intent("com.example.audiocache.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                        serviceIntent.putExtra("com.example.audiocache.extra.AUTOPLAY", false);
                     }
                  }
               }
            }

            if (serviceIntent != null)
            {
               startService(serviceIntent);
            }
            break;
         }
         // Builds a PLAY request for this row, carrying the playlist id, the manager prefix, the
         // title and a nested request that reloads the saved playlist, and hands it to the cache
         // service to run after the download. Each PendingIntent gets a fresh IdGenerator id as
         // request code, so the platform does not return an earlier PendingIntent that matches it.
         case START_DOWNLOAD_THEN_PLAY_GROUP:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(selectedTrack);
               if (audioItem != null)
               {
                  if (audioItem.isDownloadable() && !audioItem.source.isLive())
                  {
                     int requestCode = IdGenerator.nextId();
                     Playlist autoPlaylist = playlist;
                     String title = audioItem.title;
                     Intent autoPlayIntent =
                        new Intent("com.example.audioplayer.audio.action.PLAY", null, this, AudioService.class);

                     autoPlayIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", selectedTrack);
                     autoPlayIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                     if (autoPlaylist != null)
                     {
                        autoPlayIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", autoPlaylist.id);
                     }
                     autoPlayIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", Audio153562_PlaylistManager.getPrefix());
                     if (title != null && !title.isEmpty())
                     {
                        autoPlayIntent.putExtra("com.example.audioplayer.extra.TITLE", title);
                     }

                     Intent loadIntent = Audio153562_PlaylistManager.createLoadIntent(this, "Audio153562_playlist.json");
                     PendingIntent playlistIntent =
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);

                     autoPlayIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                     PendingIntent autoPlayPendingIntent =
                        PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                     if (autoPlayPendingIntent != null)
                     {
                        if (audioCacheService != null)
                        {
                           audioCacheService.download(audioItem.url, false, true, autoPlayPendingIntent);
                        }
                        else
                        {
                           Intent downloadIntent =
                              new Intent("com.example.audiocache.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                           downloadIntent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                           downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                           startService(downloadIntent);
                        }

                        Analytics.trackEvent("Audio", "Play", "Audio153562");
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
            break;
         }
         // Cancelling needs a bound cache service; unbound, nothing happens.
         case CANCEL_DOWNLOAD_GROUP:
         {
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(selectedTrack);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.url);
               }
            }

            break;
         }
         // Bound, the cached file is deleted directly; unbound, the cache service is started with
         // a DELETE intent for the url.
         case DELETE_FILE_GROUP:
         {
            Intent serviceIntent = null;

            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(selectedTrack);
               if (audioItem != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(audioItem.url);
                  }
                  else
                  {
                     serviceIntent =
                        new Intent("com.example.audiocache.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                  }
               }
            }

            if (serviceIntent != null)
            {
               startService(serviceIntent);
            }

            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Inflates the controls, wires the buttons and list, restores saved state, reads autoplay
      // from the intent, then gets a playlist: while the manager is busy it waits for the
      // broadcast; an expandable list is loaded through the manager; otherwise the list is built
      // from resources and shown at once.
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio153562_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // With NO_ID as inflated id the inflated layout keeps its own root id.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prev = (ImageButton)findViewById(R.id.prev);
      if (prev != null)
      {
         prev.setOnClickListener(this);
      }

      ImageButton next = (ImageButton)findViewById(R.id.next);
      if (next != null)
      {
         next.setOnClickListener(this);
      }

      ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setOnClickListener(this);
      }

      ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean updateSaved = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo =
            savedInstanceState.getBoolean("ShowingTrackInfo");
         // The keys read here must stay identical to those written in onSaveInstanceState,
         // including "LastBad7Html".
         lastBadHtml =
            savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
         {
            // A fetch interrupted by recreation forces a fresh playlist load, with max age 0.
            updateSaved = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      if (intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      boolean usePlaylistManager = 
         Audio153562_PlaylistManager.isLoadingOrExpanding(this);
      // The manager is still loading or expanding, so its broadcast will deliver the list; on a
      // fresh start only the expandability is computed.
      if (usePlaylistManager)
      {
         if (savedInstanceState == null)
         {
            boolean isExpandable = Playlist.isExpandable(this, R.array.Audio153562_track_types, R.array.Audio153562_track_files);
            // refreshNeeded follows expandability and decides whether the refresh menu entry is
            // kept.
            playlistExpandable = refreshNeeded = isExpandable;
         }
         if (Audio153562_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }
      else
      {
         boolean isExpandable = Playlist.isExpandable(this, R.array.Audio153562_track_types, R.array.Audio153562_track_files);
         playlistExpandable = isExpandable;
         if (playlistExpandable)
         {
            refreshNeeded = true;
            // Max age is 0 when track info was on screen or being fetched, else ONE_DAY.
            long maxTrackInfoAgeMillis = (showingTrackInfo || updateSaved) ? 0 : ONE_DAY;
            refreshPlaylist(maxTrackInfoAgeMillis);
         }
         else
         {
            // A non-expandable list is built straight from the four resource arrays with the saved
            // modes and shown without involving the manager.
            PlaylistExpander playlistExpander = new PlaylistExpander(this);
            playlistExpander.id = "Audio153562/playlist_2";
            PlaylistExpander resourceExpander =
               playlistExpander
                  .withResources(
                     this,
                     R.array.Audio153562_track_files,
                     R.array.Audio153562_track_titles,
                     R.array.Audio153562_track_descriptions,
                     R.array.Audio153562_track_types);
            resourceExpander.source = PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.ownerClassName = getClass().getName();
            playlist = resourceExpander.build();
            refreshAdapter();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      WindowManager windowService = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = windowService.getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 makes applyThemeColors take its colours from the theme; a later swatch callback applies
      // them again.
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case ID_DIALOG_PROGRESS:
            {
               // An indeterminate progress dialog whose cancel stops the fetch, clears pendingItem
               // and removes the dialog.
               ProgressDialog progressDialog = new ProgressDialog(this);
               dialog = progressDialog;
               progressDialog.setMessage(getString(R.string.getting_track_info));
               progressDialog.setIndeterminate(true);
               progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface dialog)
                     {
                        if (metadataTask != null)
                        {
                           metadataTask.cancel(true);
                           metadataTask = null;
                           pendingItem = null;
                           // removeDialog drops the managed dialog so the next showDialog builds
                           // it again through onCreateDialog.
                           removeDialog(ID_DIALOG_PROGRESS);
                        }
                     }
                  });
            }
            break;
         case ID_DIALOG_TRACK_INFO:
            {
               LayoutInflater inflater = LayoutInflater.from(this);
               // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
               // views; the dialog is built once and refilled each time it is shown.
               trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

               AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
               dialogBuilder
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok,
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(DialogInterface dialog, int which)
                        {
                           showingTrackInfo = false;
                        }
                     }
                  )
                  .setOnCancelListener(
                     new DialogInterface.OnCancelListener()
                     {
                        public void onCancel(DialogInterface dialog)
                        {
                           showingTrackInfo = false;
                        }
                     }
                  );

               dialog = dialogBuilder.create();
            }
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareMenuItem = null;
      // The share action stays in the menu, always shown in the bar, only when showShareAction is
      // set; otherwise it is removed.
      if (showShareAction)
      {
         shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable lists, and an animation requested before the
      // menu existed is started now.
      if (refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressAnimating)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // The fetch is cancelled and pendingItem cleared so no callback shows a dialog for a
      // destroyed activity; the service reference is dropped.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingItem = null;

      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(Audio153562.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved first so refreshAdapter restores it when the expanded
            // list arrives.
            saveListPosition();
            expandPlaylist();
            Analytics.trackEvent("Audio", "Refresh", "Audio153562");
            handled = true;
            break;
         }
         case R.id.share:
         {
            String trackTitle = "";
            AudioItem audioItem;

            // Sharing prefers the service's now-playing text, unless it is empty or reads
            // no-track, followed by the current item's url; without a service track it describes
            // this list's current row, and an empty result uses the fallback text.
            if (audioService != null && audioService.hasTrack())
            {
               String serviceTitle = audioService.getNowPlayingText();
               if (serviceTitle != null)
               {
                  if (serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                  {
                     trackTitle = getString(R.string.listening_to, serviceTitle);
                  }
               }

               audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasUrl())
               {
                  if (trackTitle.length() > 0)
                  {
                     trackTitle += " ";
                  }
               
                  trackTitle += audioItem.url;
               }
            }
            else
            {
               if (playlist != null && playlist.getCurrentIndex() != -1)
               {
                  trackTitle = describeTrack(playlist.getCurrentItem());
               }
            }

            if (trackTitle.length() == 0)
            {
               trackTitle = getString(R.string.listening_to, ResourceUtils.getResourceString(this, fallbackTextResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

            startActivity(intent);
            handled = true;
            break;
         }
         default:
         {
            break;
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // The list position, playback state and current index are saved on every pause.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      TextView tv;
      View view;

      switch (id)
      {
         case ID_DIALOG_TRACK_INFO:
            {
               // Each of the artist, album, year, stream and description sections, with its
               // heading and rule, is shown only when its text is nonempty; an empty title falls
               // back to track_has_no_title.
               if (showingTrackInfo && trackInfoView != null)
               {
                  tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                  if (tv != null)
                  {
                     String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                     tv.setText(title);
                  }

                  view = trackInfoView.findViewById(R.id.artist_heading);
                  View ruleView = trackInfoView.findViewById(R.id.artist_line);
                  tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.VISIBLE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.VISIBLE);
                     }
                     if (tv != null)
                     {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.GONE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.GONE);
                     }
                     if (tv != null)
                     {
                        tv.setVisibility(View.GONE);
                     }
                  }

                  view = trackInfoView.findViewById(R.id.album_heading);
                  ruleView = trackInfoView.findViewById(R.id.album_line);
                  tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.VISIBLE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.VISIBLE);
                     }
                     if (tv != null)
                     {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.GONE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.GONE);
                     }
                     if (tv != null)
                     {
                        tv.setVisibility(View.GONE);
                     }
                  }


                  view = trackInfoView.findViewById(R.id.year_heading);
                  ruleView = trackInfoView.findViewById(R.id.year_line);
                  tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0)
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.VISIBLE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.VISIBLE);
                     }
                     if (tv != null)
                     {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.GONE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.GONE);
                     }
                     if (tv != null)
                     {
                        tv.setVisibility(View.GONE);
                     }
                  }

                  view = trackInfoView.findViewById(R.id.shoutcast_heading);
                  ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                  tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.VISIBLE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.VISIBLE);
                     }
                     if (tv != null)
                     {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.GONE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.GONE);
                     }
                     if (tv != null)
                     {
                        tv.setVisibility(View.GONE);
                     }
                  }


                  view = trackInfoView.findViewById(R.id.description_heading);
                  ruleView = trackInfoView.findViewById(R.id.description_line);
                  tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                  {
                     if (view != null)
                     {
                        view.setVisibility(View.VISIBLE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.VISIBLE);
                     }
                     if (tv != null)
                     {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                           // Posting waits until the scroll view is laid out, so scrollTo can
                           // reach the restored offset.
                           scrollView.post(new Runnable()
                           {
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
                     if (view != null)
                     {
                        view.setVisibility(View.GONE);
                     }
                     if (ruleView != null)
                     {
                        ruleView.setVisibility(View.GONE);
                     }
                     if (tv != null)
                     {
                        tv.setVisibility(View.GONE);
                     }
                  }
               }
            }
            break;
         case ID_DIALOG_PROGRESS:
            {
               AudioItem item = pendingItem;
               if (item != null)
               {
                  // Live streams use the stream fetcher, except that a url already known to return
                  // no info shows an empty dialog at once. Other items read their tags from an
                  // asset or through the playback info task.
                  if (item.source.isLive())
                  {
                     if (!isNewHtml(item.url))
                     {
                        TrackInfo info = TrackInfo.empty();

                        showTrackInfo(item, info, null);
                     }
                     else
                     {
                        final AudioItem currentItem = item;

                        pendingItem = currentItem;

                        // A stream without usable metadata is remembered so it is not fetched again
                        Fetcher.TrackInfoListener callback =
                           new Fetcher.TrackInfoListener()
                           {
                              @Override
                              public void onTrackInfoStatus(String badHtml, int status)
                              {
                                 // The null result that follows records the url.
                              }

                              @Override
                              public void onTrackInfo(TrackInfo info)
                              {
                                 // A null result records the url in lastBadHtml so the same stream
                                 // is not fetched again, and the dialog opens with empty info.
                                 if (info == null)
                                 {
                                    lastBadHtml = currentItem.url;
                                    info = TrackInfo.empty();
                                 }

                                 showTrackInfo(currentItem, info, null);
                              }
                           };

                        Fetcher fetcher = new Fetcher(callback);
                        metadataTask = fetcher;
                        fetcher.execute(currentItem.url);
                     }
                  }
                  else
                  {
                     final AudioItem currentItem = item;
                     pendingItem = currentItem;

                     TrackMetadataListener callback =
                        new TrackMetadataListener()
                        {
                           @Override
                           public void onMetadata(TrackMetadata info)
                           {
                              // Tags found: the dialog opens with empty stream info, so the stream
                              // section stays hidden. No tags: the progress dialog closes and no
                              // info is shown.
                              if (info != null)
                              {
                                 showTrackInfo(currentItem, TrackInfo.empty(), info);
                                 return;
                              }

                              metadataTask = null;

                              pendingItem = null;

                              handler.post(new Runnable()
                                 {
                                    public void run()
                                    {
                                       removeDialog(ID_DIALOG_PROGRESS);
                                    }
                                 });
                           }
                        };

                     // Assets are opened through the asset manager inside the playlist's folder;
                     // an IOException closes the progress dialog without showing info.
                     if (currentItem.isAsset())
                     {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;

                        try
                        {
                           String assetName = currentItem.url;
                           String folder = playlist != null ? playlist.folder : null;
                           // Asset path example: folder "audio" with asset "a.mp3" gives
                           // "audio/a.mp3". A null or empty folder, or no playlist yet, gives
                           // "a.mp3".
                           String assetPath = folder == null || "".equals(folder) ?
                              assetName :
                              folder + "/" + assetName;
                           AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                           assetInfoTask.execute(descriptor);
                        }
                        catch(IOException e)
                        {
                           e.printStackTrace();
                           metadataTask = null;

                           pendingItem = null;

                           handler.post(new Runnable()
                           {
                              public void run()
                              {
                                 removeDialog(ID_DIALOG_PROGRESS);
                              }
                           });
                        }
                     }
                     else
                     {
                        PlaybackInfoTask playbackIntentTask = new PlaybackInfoTask(callback);
                        metadataTask = playbackIntentTask;

                        playbackIntentTask.execute(currentItem.url);
                     }
                  }
               }
               else
               {
                  // With nothing pending, for example a progress dialog restored after its fetch
                  // ended, the dialog is closed.
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        removeDialog(ID_DIALOG_PROGRESS);
                     }
                  });
               }
            }
            break;
         default:
            break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item;
      SubMenu subMenu;

      // Checks the submenu entries that match the current saved shuffle and repeat modes.
      item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            ShuffleMode shuffleMode = getShuffleMode();
            int menuId = shuffleMode == ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem menuItem = subMenu.findItem(menuId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            RepeatMode repeatMode = getRepeatMode();
            int menuId = R.id.repeat_mode_off;		
            switch (repeatMode)
            {
               case ONE_TRACK:
               {
                  menuId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  menuId = R.id.repeat_mode_all;
                  break;
               }
               default:
                  break;
            }
            MenuItem menuItem = subMenu.findItem(menuId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case RET_ALARM_SOUND:
         case RET_NOTIFICATION_SOUND:
         case RET_RINGTONE:
         {
            // On a grant the code maps to a tone type, for example RET_NOTIFICATION_SOUND to
            // TYPE_NOTIFICATION, and the pending row is set; the pending fields are cleared
            // afterwards whatever the outcome.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               int type =
                  requestCode == RET_RINGTONE ?
                     RingtoneManager.TYPE_RINGTONE :
                     requestCode == RET_NOTIFICATION_SOUND ?
                        RingtoneManager.TYPE_NOTIFICATION :
                        requestCode == RET_ALARM_SOUND ?
                           RingtoneManager.TYPE_ALARM :
                           0;
               setAsRingtone(pendingRequestTrack, type);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingRequestCode = -1;
      pendingRequestTrack = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // For an expandable list, a manager status of EXPANDED re-expands and SAVED reloads with a
      // max age of one day; other statuses change nothing.
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus playlistStatus = 
            Audio153562_PlaylistManager.getStatus(this);

         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            refreshPlaylist(ONE_DAY);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Records that a configuration instance is being retained; onPause clears the flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Saves the track-info state and the menu flags under the keys onCreate reads back.
      super.onSaveInstanceState(outState);

      AudioItem item = pendingItem;
      if (item != null)
      {
         outState.putParcelable("GettingTrackInfo", item);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is captured only while the dialog is on screen; otherwise the last known
      // value is saved.
      if (showingTrackInfo && trackInfoView != null)
      {
         final View sv = trackInfoView.findViewById(R.id.scrollview);
         if (sv != null)
         {
            trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString(STATUS_TEXT_KEY, statusText);
   }

   @Override
   public void onStart()
   {
      // Binds the playback service once per start, with bindRequested blocking a second bind, and
      // the cache service with cacheBound holding bindService's result, so a failed bind is
      // retried on the next start. Each of the four local receivers is registered once, and onStop
      // unregisters and nulls it.
      super.onStart();

      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent serviceIntent =
            new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound)
      {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter audioIntentFilter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
         audioIntentFilter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioIntentFilter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
         audioIntentFilter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
         audioIntentFilter.addAction("com.example.audioplayer.broadcast.ERROR");

         audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter setRingtoneIntentFilter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
         setRingtoneIntentFilter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");

         setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
      }

      if (cacheReceiver == null)
      {
         // The files on disk and the cache's entries change with these, so the rows are synced.
         IntentFilter cacheIntentFilter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
         cacheIntentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
         cacheIntentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
         cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
      }

      if (playlistReceiver == null)
      {
         IntentFilter playlistIntentFilter = new IntentFilter("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistIntentFilter.addAction("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction("com.example.player.Audio153562.PlaylistManager.broadcast.ERROR");

         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
      }

      // If the service has not connected yet this shows the no-track state until
      // onServiceConnected refreshes the controls.
      refreshPlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // An expandable list is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable && !Audio153562_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinding whenever a bind was requested, connected or not; resetting bindRequested lets the
      // next onStart bind again.
      if (bindRequested)
      {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      if (cacheReceiver != null)
      {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // The cached views are dropped so they are looked up again after the next start; a null
      // seekBar also stops progressUpdater at its next tick.
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Set in onCreate and used for every receiver registration and removal.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * The display rotation read in onCreate; -1 until then.
    */
   private int displayRotation = -1;
}
