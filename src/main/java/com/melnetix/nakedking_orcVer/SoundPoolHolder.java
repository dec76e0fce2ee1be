/*
 * Builds the SoundPool for a SoundPlayer and resets its sample id table, writing both straight
 * into the owner's fields. On API 21 and later the pool is tagged as game sonification audio and
 * gets a load-complete listener; older versions get a music-stream pool with no listener. Both
 * allow 30 concurrent streams.
 */
package com.melnetix.nakedking_orcVer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundPoolHolder {
   final SoundPlayer owner;

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   public SoundPoolHolder(SoundPlayer player, Context context, int numStreams) {
      owner = player;

      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         SoundPlayer.usesAudioAttributes = true;
         AudioAttributes attributes = new AudioAttributes.Builder()
               .setUsage(AudioAttributes.USAGE_GAME)
               .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
               .build();
         owner.soundPool =
               new SoundPool.Builder().setAudioAttributes(
               attributes).setMaxStreams(30).build();
         owner.soundIds = new int[owner.soundResIds.length];
         for (int i = 0; i < owner.soundResIds.length; i++) {
            // -1 marks a sample as not yet loaded; the SoundPlayer play methods load it on demand
            // when they find this value.
            owner.soundIds[i] = -1;
         }
         // Each finished load plays the sample that was loaded at one tenth of the cached volume.
         owner.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            
            @Override
            public void onLoadComplete(SoundPool pool, int id, int status) {
               owner.soundPool.play(id, owner.volume * 0.1f, owner.volume * 0.1f, 0, 0, 1f);
            }
            
         });
      }
      else {
         // No listener is registered on this path, so on older versions loading a sample never
         // starts playback by itself.
         player.soundPool = new SoundPool(30,
               AudioManager.STREAM_MUSIC, 0);
         owner.soundIds = new int[owner.soundResIds.length];
         for (int i = 0; i < owner.soundIds.length; i++) {
            owner.soundIds[i] = -1;
         }
      }
   }

   /**
    * Releases the owner's pool; the owner's soundPool field still points at the released pool
    * afterwards.
    */
   public void releasePool() {
      owner.soundPool.release();
   }

}
