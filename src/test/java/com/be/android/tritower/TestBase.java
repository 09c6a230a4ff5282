package com.be.android.tritower;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Starts the game as a phone does, on a landscape screen, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class TestBase {
	static final int TIMER = 2, LEFT = 3, SCORE = 5, LEVEL = 7;
	ActivityController<tritower> controller;
	tritower game;

	/** The change log has been seen, so only the tests that want it get it. */
	@Before
	public void changeLogSeen() {
		prefs().edit().putInt("version_code", 1).commit();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	tritower launch() {
		controller = Robolectric.buildActivity(tritower.class).setup();
		game = controller.get();
		idle(0);
		return game;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Every text shown in the view tree, titles and buttons included, one line each. */
	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	static String dialogText() {
		return texts(dialog().getWindow().getDecorView());
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle(0);
	}

	/** The start dialog's New game button. */
	void newGame() {
		press(AlertDialog.BUTTON_NEGATIVE);
	}

	String hud(int child) {
		ViewGroup bottom = game.findViewById(R.id.absoluteLayoutBottom);
		return ((TextView) bottom.getChildAt(child)).getText().toString();
	}

	/** The star over peak 1, 2 or 3: the last three views of the top layout. */
	View star(int peak) {
		ViewGroup top = game.findViewById(R.id.absoluteLayoutTop);
		return top.getChildAt(top.getChildCount() - 4 + peak);
	}

	/**
	 * Sets a known deal on the running game: order[k] is the k-th card to play and gets rank
	 * (k+1) mod 13, so playing them in that order always fits. The current card is an ace, the
	 * pile holds the other cards in ascending order, its last card a K, and pileFirstRank, when not
	 * -1, picks the rank of its first card. The face-up cards are shown as dealt.
	 */
	void dealForOrder(int pileFirstRank, int... order) {
		boolean[] used = new boolean[52];
		for (int k = 0; k < 28; k++) {
			game.randomNumber[order[k]] = card((k + 1) % 13, used);
		}
		game.randomNumber[28] = card(0, used);
		game.cardId = game.randomNumber[28];
		List<Integer> pile = new ArrayList<Integer>();
		for (int c = 0; c < 52; c++) {
			if (!used[c]) {
				pile.add(c);
			}
		}
		if (pileFirstRank >= 0) {
			pile.add(0, pile.remove(pile.indexOf(card(pileFirstRank, used))));
		}
		for (int i = 0; i < 23; i++) {
			game.randomNumber[29 + i] = pile.get(i);
		}
		for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 28}) {
			game.btn[i].setImageDrawable(game.imageArray[game.randomNumber[i]]);
		}
	}

	/** The board played bottom row first, then upwards, the peaks last. */
	void deal(int pileFirstRank) {
		int[] order = new int[28];
		for (int i = 0; i < 28; i++) {
			order[i] = i;
		}
		dealForOrder(pileFirstRank, order);
	}

	void deal() {
		deal(-1);
	}

	private static int card(int rank, boolean[] used) {
		for (int suit = 0; suit < 4; suit++) {
			if (!used[suit * 13 + rank]) {
				used[suit * 13 + rank] = true;
				return suit * 13 + rank;
			}
		}
		throw new IllegalStateException("no card of rank " + rank + " left");
	}

	void play(int... positions) {
		for (int position : positions) {
			game.btn[position].performClick();
		}
	}

	void draw(int times) {
		for (int i = 0; i < times; i++) {
			game.btn[29].performClick();
		}
	}
}
