/*
 * Stand-in for react-native-track-player (stubs/, see README.md). Its package registers the native
 * module "TrackPlayerModule"; once the player is set up, the module holds the music service, the
 * service holds the audio player, and that holds a real media3 ExoPlayer, whose audio session the
 * equalizer finds by reflection. Before setupPlayer there is no service, so no session.
 */
package com.doublesymmetry.trackplayer;

import android.content.Context;
import androidx.media3.exoplayer.ExoPlayer;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.ViewManager;
import java.util.List;

public class TrackPlayer implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return List.of(new MusicModule(reactContext));
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        return List.of();
    }

    public static class MusicModule extends ReactContextBaseJavaModule {
        private final Context context;
        public MusicService musicService;

        public MusicModule(ReactApplicationContext reactContext) {
            super(reactContext);
            context = reactContext;
        }

        @Override
        public String getName() {
            return "TrackPlayerModule";
        }

        /** Builds the player, as the app's setupPlayer call does; run it on the main thread. */
        public void setupPlayer() {
            musicService = new MusicService(new QueuedAudioPlayer(new ExoPlayer.Builder(context).build()));
        }
    }

    public static class MusicService {
        public final QueuedAudioPlayer player;

        MusicService(QueuedAudioPlayer player) {
            this.player = player;
        }
    }

    public static class QueuedAudioPlayer {
        public final ExoPlayer exoPlayer;

        QueuedAudioPlayer(ExoPlayer exoPlayer) {
            this.exoPlayer = exoPlayer;
        }
    }
}
