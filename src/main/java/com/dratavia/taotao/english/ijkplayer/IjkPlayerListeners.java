/*
 * Callback interfaces for an ijkplayer video widget. The first reports the ready IMediaPlayer. The
 * second reports start, video size changes and info events, and passes the widget as a
 * PlayerReadyListener each time.
 */
package com.dratavia.taotao.english.ijkplayer;

import androidx.annotation.NonNull;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface IjkPlayerListeners {
	interface PlayerReadyListener {
		void onPlayerReady(IMediaPlayer player);
	}
	interface PlayerEventListener {
		void onPlayerStart(@NonNull PlayerReadyListener videoWidget);

		void onVideoSizeChanged(@NonNull PlayerReadyListener videoWidget, int width, int height);

		void onPlayerInfo(@NonNull PlayerReadyListener videoWidget, int what, int width, int height);
	}
}
