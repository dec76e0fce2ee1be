/*
 * Plays short effects through a SoundPool and background music through a single MediaPlayer, each
 * gated on MMain's sound or music flag. The constructor creates a SoundPoolHolder, which fills in
 * soundPool and the static soundIds table before any play call can use them. Effect ids index
 * soundResIds, and a soundIds entry of -1 means that sample is not loaded yet, so playSound and
 * play load it on first use. lastSoundId and lastLooping record the latest request so that
 * replayLastSound can repeat it.
 */
package com.melnetix.nakedking_orcVer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundPlayer {
   final static int[] soundResIds = {
      R.raw.snd00, R.raw.snd01, R.raw.snd02, R.raw.snd03, 
      R.raw.snd04, R.raw.snd05, R.raw.snd06, R.raw.snd07,
      R.raw.snd08, R.raw.snd09, R.raw.snd10, R.raw.snd11,
      R.raw.snd12, R.raw.snd13, R.raw.snd14, R.raw.snd15, R.raw.snd16,
      R.raw.snd17, R.raw.snd18, R.raw.snd19, R.raw.snd20,
      R.raw.snd21, R.raw.snd22, R.raw.snd23, R.raw.snd24,
      R.raw.snd25, R.raw.snd26, R.raw.snd27, R.raw.snd28,
      R.raw.snd29, R.raw.snd30, R.raw.snd31, R.raw.snd32,
      R.raw.snd33, R.raw.snd34, R.raw.snd35, R.raw.snd36,
      R.raw.snd37, R.raw.snd38, R.raw.snd39, R.raw.snd40,
      R.raw.snd41, R.raw.snd42, R.raw.snd43, R.raw.snd44,
      R.raw.snd45, R.raw.snd46, R.raw.snd47, R.raw.snd48,
      R.raw.snd49, R.raw.snd50, R.raw.snd51, R.raw.snd52,
      R.raw.snd53, R.raw.snd54, R.raw.snd55, R.raw.snd56,
      R.raw.snd57, R.raw.snd58, R.raw.snd59, R.raw.snd60,
      R.raw.snd61, R.raw.snd62, R.raw.snd63, R.raw.snd64,
      R.raw.snd65, R.raw.snd66, R.raw.snd67, R.raw.snd68,
      R.raw.snd69
   };
   MediaPlayer mediaPlayer;
   int lastSoundId, volume;
   boolean lastLooping;
   Context context;
   SoundPool soundPool;
   SoundPoolHolder soundPoolHolder;
   /**
    * Static, so it is shared by every SoundPlayer; SoundPoolHolder allocates it with one slot per
    * entry of soundResIds.
    */
   static int[] soundIds;
   static boolean usesAudioAttributes;
   static AudioManager audioManager;
   
   public static AudioManager getAudioManager() {
      return audioManager;
   }
   
   public SoundPlayer(Context context) {
      this.context = context;
     
      soundPoolHolder = new SoundPoolHolder(SoundPlayer.this, this.context,
            10);
      audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
      // Caches the music stream level; the load listener in SoundPoolHolder scales playback by one
      // tenth of this value.
      volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
   }
   
   /**
    * Queues every sample for loading; on API 21 and later the holder's load listener also plays
    * each one as it finishes loading.
    */
   public void loadSounds() {
      for (int i=0; i<soundResIds.length; i++) {
         soundIds[i] = soundPool.load(context, soundResIds[i], 1);
      }
   }
   
   public void setVolume(int volume) {
      getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
      this.volume = volume;
   }
   public void resetSound(int id, boolean looping) {
   }
   
   public void playSound(int id, float volume) {
      if (id != -1 && MMain.soundOn) {
         
         try {
            // An on-demand load returns a pool id at once, but the sample may not be ready when
            // play runs right after it; on API 21 and later the load listener plays it once
            // loading completes. An id outside the table throws inside the try, and the exception
            // is printed.
            if (soundIds[id] == -1)
               soundIds[id] = soundPool.load(context, soundResIds[id], 1);
            soundPool.play(soundIds[id], volume, volume, 0, 0, 1f);
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
   
   public void playMusicIfEnabled(int id, boolean mode, float volume) {
      if (id != -1 && MMain.musicOn) {
         lastLooping = mode;
         lastSoundId = id;
         try {

            // Both fields are recorded for every enabled id, but only a looping request starts
            // music; a non-looping one records the id and plays nothing.
            if (lastLooping) {
               playMusic(id, mode, volume);
            }
         }
         catch (Exception e) {
            e.printStackTrace();
            MMain.log("PLAY SOUND EXCEPTION---------2--------->"+e);
         }
      }
   }

   public synchronized void onData(byte[] data, boolean looping) {
   }
   
   public void play(int id, boolean mode) {
      if (id != -1 && MMain.soundOn) {
         lastLooping = mode;
         lastSoundId = id;
         try {
            
            // Effect volume follows the current music stream level at one tenth per step, so level
            // 7 plays at 0.7.
            int v = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);

            if (soundIds[id] == -1)
               soundIds[id] = soundPool.load(context, soundResIds[id], 1);
            soundPool.play(soundIds[id], v*0.1f, v*0.1f, 0, 0, 1f);
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void playMusic(int id, boolean mode, float volume) {
      try {
         // The previous player is stopped and released first, so at most one MediaPlayer is held
         // at a time. create can return null, and in that case nothing plays.
         if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
         }
         mediaPlayer = null;
         System.gc();

         mediaPlayer = MediaPlayer.create(context, soundResIds[id]);
         if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setLooping(mode);
            mediaPlayer.start();
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         MMain.log("PLAY MP3 EXCEPTION------------------>");
      }
   }

   public void pauseMusic() {
      if (mediaPlayer != null) {
         mediaPlayer.pause();
      }
   }
   
   public void replayLastSound() {
      // Always replays as an effect, even when the last id came from playMusicIfEnabled.
      play(lastSoundId, lastLooping);
   }
   
   public int getVolume() {
      return volume;
   }
   
   /**
    * Only stops the player; it is released on the next playMusic call.
    */
   public void stopAll() {
      if (mediaPlayer != null) {
         mediaPlayer.stop();
      }
   }
    
}
