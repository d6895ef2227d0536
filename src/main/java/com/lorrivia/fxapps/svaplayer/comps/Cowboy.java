/*
 * Turns a horizontal drag on a node into seeking. A primary press on realized media creates a
 * Cowboy, stores it in THE_COWBOY and runs it on WorkerPool. Drag events write the pointer x into
 * a shared AtomicInteger, and the worker polls it and seeks by the pixel change. The ending
 * primary click clears both references, so the loop exits. A new press replaces THE_COWBOY, which
 * stops any older loop, so only one scrub is live at a time.
 */
package com.lorrivia.fxapps.svaplayer.comps;

import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;
import com.lorrivia.fxapps.svaplayer.utils.WorkerPool;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class Cowboy implements Runnable {

	private final CowboyVictim _listener;
	/**
	 * Volatile because the FX thread sets it to null on the ending click while the worker thread
	 * reads it.
	 */
	private volatile AtomicInteger _cowboyX;// pixels potentially dragged by the user
	private int _initialX, _currentX;
	private double _currentMs;
	/**
	 * Becomes true once the pointer has moved more than 5 px from the press point; isInAction
	 * reports it.
	 */
	private boolean _started = false;

	private static volatile Cowboy THE_COWBOY;

	public static interface CowboyVictim {

		public boolean isMediaRealized();

		public int getCowboySensitivity();

		public int getCowboySpeed();

		public void pause();
		public void setCowboyCursor(Cursor c);

		public Duration getCurrentTime();

		public void seek(Duration duration);

		public void updateValuesOrWhateverYouDowWhenCowboyHasBeenTriggered();
	}

	public static void install(Node node, CowboyVictim victim) {
		// The handlers split the work: the press starts a scrub, the drag feeds x positions, and
		// the click ends it.
		node.addEventHandler(MouseEvent.MOUSE_PRESSED, Cowboy.install(victim));
		node.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			public void handle(MouseEvent t) {
				MouseButton btn = t.getButton();
				if (btn == MouseButton.PRIMARY) {
					if (THE_COWBOY != null) {
						// Either clearing ends run: the field ends it through its null check, and
						// THE_COWBOY ends it through the identity test.
						THE_COWBOY._cowboyX = null;
						THE_COWBOY = null;
					}
					node.setCursor(Cursor.DEFAULT);
				}			
			}
		});
		node.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
			public void handle(MouseEvent t) {
				MouseButton btn = t.getButton();
				if (btn == MouseButton.PRIMARY) {
					if (THE_COWBOY != null) {
						if (THE_COWBOY._cowboyX != null) {
							THE_COWBOY._cowboyX.set((int) t.getX());
						}
					}
				}			
			}
		});
	}

	public Cowboy(CowboyVictim victim, AtomicInteger x) {
		_listener = victim;
		_cowboyX = x;
		_initialX = x.get();
		_currentX = x.get();
	}

	/**
	 * Polls every getCowboySensitivity ms for as long as this object is still THE_COWBOY.
	 */
	public void run() {
		while (THE_COWBOY == this) {
			InterProcessVeryCleanUtils.tryToSleep(this._listener.getCowboySensitivity());
			if (THE_COWBOY != this) {
				break;
			}

			// The click that ends the drag clears _cowboyX on the FX thread, maybe just now.
			final AtomicInteger x = _cowboyX;
			if (x == null) {
				break;
			}
			int pos = x.get();
			if (pos != _currentX) {
				// Moves of 5 px or less are ignored as jitter, so a plain click never pauses or
				// seeks. Until the scrub starts, _currentX still equals _initialX, so the first
				// seek covers the whole distance from the press point.
				if (_started || Math.abs(pos - _initialX) > 5) {
					if (!_started) {
						_listener.pause();
						_started = true;
						_listener.setCowboyCursor(Cursor.H_RESIZE);
					}
					
					// The current time is read fresh on each step, so each seek is relative to
					// where the player actually is.
					_currentMs = _listener.getCurrentTime().toMillis();
					int pixedDiff = pos - _currentX;
					// Example: with speed 1000 and a 20 px drag to the right, the time moves 20 *
					// 1000 / 10000 = 2 ms forward; a drag to the left moves it back.
					_currentMs += pixedDiff * (double)_listener.getCowboySpeed() / 10000;
					_listener.seek(new Duration(_currentMs));
					_currentX = pos;

					_listener.updateValuesOrWhateverYouDowWhenCowboyHasBeenTriggered();
				}
			}
		}
	}

	public static EventHandler<MouseEvent> install(final CowboyVictim victim) {
		return new EventHandler<MouseEvent>() {
			public void handle(javafx.scene.input.MouseEvent t) {
				MouseButton btn = t.getButton();
				if (btn == MouseButton.PRIMARY) {
					if (victim.isMediaRealized()) {
						int x = (int) t.getX();
						THE_COWBOY = new Cowboy(victim, new AtomicInteger(x));
						WorkerPool.push(THE_COWBOY);
					}
				}
			}
		};
	}

	/**
	 * False before the 5 px threshold is passed, and false again once the click clears THE_COWBOY.
	 */
	public static boolean isInAction() {
		return THE_COWBOY != null && THE_COWBOY._started;
	}
}
