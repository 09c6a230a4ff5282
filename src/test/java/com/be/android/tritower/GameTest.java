/*
 * Robolectric tests that drive the game screen as a player would, through its buttons, menu and
 * dialogs, and check the board, the HUD texts, the score, the timer and which screen is started
 * next. Each test launches a fresh game through TestBase, usually presses New game, and then sets
 * a known deal with deal or dealForOrder so that play and draw give predictable results. The main
 * looper is advanced by hand with idle, so the one-second timer only moves when a test says so. A
 * few tests set fields and call game methods directly to check the card-fitting, uncovering and
 * game-end rules on their own.
 */
package com.be.android.tritower;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class GameTest extends TestBase {

	/**
	 * Takes the next activity the game started for a result, checks its target class and request
	 * code, and returns its intent so a test can check extras or build that screen from it.
	 */
	private Intent nextStarted(Class<?> screen, int requestCode) {
		ShadowActivity.IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	@Test
	public void startShowsCardBacksHudStartDialogAndOnceTheChangeLog() {
		// Clearing the preferences undoes the version_code set before each test, so the change log
		// is due on this start.
		prefs().edit().clear().commit();
		launch();
		for (int i = 0; i <= 29; i++) {
			assertSame(game.coverArray[5], game.btn[i].getDrawable());
			assertEquals(View.VISIBLE, game.btn[i].getVisibility());
		}
		// Default HUD: 200 seconds, 23 cards left in the pile (52 minus 28 board cards minus the
		// current card), score 0 and level 1.
		assertEquals("200 23 0 1", hud(TIMER) + " " + hud(LEFT) + " " + hud(SCORE) + " " + hud(LEVEL));
		assertEquals(View.INVISIBLE, game.findViewById(100).getVisibility());
		assertEquals(View.INVISIBLE, star(1).getVisibility());
		assertEquals("Highscore\nNo highscore yet.\nSettings\nNew game\nHighscore\n", dialogText());
		assertTrue(dialog().findViewById(R.id.imgBtnHelp).isShown());
		assertTrue(dialog().findViewById(R.id.imgBtnExit).isShown());

		// The change log appears only after a second has passed. With checkActivities on, an
		// intent that no activity handles fails, so its negative button reports that no market app
		// was found, and the seen version is stored.
		idle(1000);
		assertTrue(dialogText().startsWith("What is new"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		press(BUTTON_NEGATIVE);
		assertEquals("No market app found.\nOK\n", dialogText());
		assertEquals(1, prefs().getInt("version_code", 0));
	}

	@Test
	public void newGameFromStartDialogOrMenuDealsAShuffledBoard() {
		launch();
		newGame();
		// A sorted copy holding exactly 0 to 51 proves the deal is a permutation of all 52 cards.
		int[] sorted = game.randomNumber.clone();
		Arrays.sort(sorted);
		for (int i = 0; i < 52; i++) {
			assertEquals(i, sorted[i]);
		}
		// Only the bottom row, positions 0 to 9, is face up and enabled; positions 10 to 27 show
		// coverArray[5], the cover under default settings.
		for (int i = 0; i < 28; i++) {
			assertEquals(i < 10 ? 1 : 0, game.btnEnable[i]);
			assertSame(i < 10 ? game.imageArray[game.randomNumber[i]] : game.coverArray[5], game.btn[i].getDrawable());
		}
		assertSame(game.imageArray[game.randomNumber[28]], game.btn[28].getDrawable());
		assertEquals("23", hud(LEFT));
		assertEquals(View.VISIBLE, game.findViewById(100).getVisibility());
		assertEquals("200", hud(TIMER));

		// Cancelling the stop question keeps the deal, and confirming it deals anew.
		int[] dealt = game.randomNumber.clone();
		shadowOf(game).clickMenuItem(0);
		assertTrue(dialogText().startsWith("Stop the game\nAre you sure?"));
		press(BUTTON_NEGATIVE);
		assertArrayEquals(dealt, game.randomNumber);
		shadowOf(game).clickMenuItem(0);
		press(BUTTON_POSITIVE);
		assertFalse(Arrays.equals(dealt, game.randomNumber));
	}

	@Test
	public void aFittingCardReplacesTheCurrentCardAWrongOneOnlyVibrates() {
		launch();
		newGame();
		// deal() makes the current card an ace and gives position i rank (i+1) mod 13, with 0 the
		// ace and 12 the K; position 5 holds rank 6, which does not fit, and 11 is still covered.
		deal();
		play(5, 11);
		assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(View.VISIBLE, game.btn[5].getVisibility());
		assertEquals(View.VISIBLE, game.btn[11].getVisibility());
		assertEquals("0", hud(SCORE));
		// Pause and resume redraw the current card from the stored deal.
		controller.pause().resume();
		assertSame(game.imageArray[game.randomNumber[28]], game.btn[28].getDrawable());

		// Playing position 0 moves its card onto the current card and pays 25, the first step of
		// the streak.
		play(0);
		assertEquals(View.INVISIBLE, game.btn[0].getVisibility());
		assertSame(game.imageArray[game.randomNumber[0]], game.btn[28].getDrawable());
		assertEquals("25", hud(SCORE));
	}

	@Test
	public void clearingAPeakShowsItsStarAndPays500() {
		launch();
		newGame();
		deal();
		// Worked numbers: plays 1 to 10 pay 25, 50, ..., 250, together 1375, and plays 11 to 25
		// pay the capped 250 each, 3750, giving 5125; position 25 is a peak, and clearing it adds
		// 500.
		for (int i = 0; i < 25; i++) {
			play(i);
		}
		assertEquals("5125", hud(SCORE));
		play(25);
		assertEquals("5625", hud(SCORE));
		assertEquals(View.VISIBLE, star(1).getVisibility());
		assertSame(game.star500, star(1).getBackground());
	}

	@Test
	public void drawingTakesTheNextPileCardUntilTheEmptyFrame() {
		launch();
		newGame();
		// The pile starts with rank 1, so after playing 0 the drawn card still fits position 1
		// (rank 2); the draw restarts the streak, so that play pays 25 again and the score is 50.
		deal(1);
		play(0);
		draw(1);
		assertSame(game.imageArray[game.randomNumber[29]], game.btn[28].getDrawable());
		assertEquals("22", hud(LEFT));
		play(1);
		assertEquals("50", hud(SCORE));
		// The 22 further draws empty the 23-card pile, and the pile button shows the empty frame,
		// yet start stays true, so the game goes on while a card may still fit.
		draw(22);
		assertEquals("0", hud(LEFT));
		assertSame(game.empty, game.btn[29].getDrawable());
		assertTrue(game.start);
		controller.pause().resume();
		assertSame(game.imageArray[game.randomNumber[51]], game.btn[28].getDrawable());
	}

	@Test
	public void completingALevelPaysTheBonusesAndStartsAShorterLevel() {
		launch();
		newGame();
		// The second that passes before play leaves 199 on the clock, which the time bonus below
		// uses.
		idle(1000);
		deal();
		for (int i = 0; i < 28; i++) {
			play(i);
		}
		// The peaks cleared last pay 500, 750 and 1000, so 5125 + 2250 = 7375; the bonuses add 23
		// pile cards at 50 and 199 seconds at 5, 7375 + 1150 + 995 = 9520, and level 2 starts 10
		// seconds shorter.
		assertEquals("7375", hud(SCORE));
		idle(1000);
		assertEquals("You have completed level 1 successfully!\n"
				+ "Card bonus (23 x 50): 1150\nTime bonus (199 x 5): 995\nYour score: 9520\n\n"
				+ "Go on to the next level.\nlevel 2\n", dialogText());
		press(BUTTON_POSITIVE);
		assertEquals("9520 2", hud(SCORE) + " " + hud(LEVEL));
		assertEquals("190", hud(TIMER));
	}

	/** Plays the first card, then draws the whole pile: the K that comes last fits nothing. */
	private void playOneAndEmptyThePile() {
		deal();
		play(0);
		draw(23);
		// With the pile empty and no fitting face-up card the game stops, and the end dialog opens
		// a second later.
		assertFalse(game.start);
		idle(1000);
	}

	@Test
	public void gameOverWithAScoreStoresTheNamedEntryOrCancelsToTheStartDialog() {
		prefs().edit().putString("username", "Zed").commit();
		launch();
		newGame();
		playOneAndEmptyThePile();
		// Recreating the activity while the game-over dialog is open builds a new dialog with the
		// same text.
		android.app.AlertDialog before = dialog();
		game = controller.recreate().get();
		assertNotSame(before, dialog());
		assertEquals("Game over - level 1\nNo more moves.\nYour score: 25\nZed\nCancel\nOK\n", dialogText());
		((EditText) dialog().findViewById(R.id.txtUsername)).setText("Ann");
		press(BUTTON_POSITIVE);
		assertEquals("Ann", prefs().getString("username", null));
		Intent highscore = nextStarted(tritowerhighscore.class, 0);
		assertEquals("Ann", highscore.getStringExtra("submitUsername"));
		assertEquals(25, highscore.getIntExtra("submitScore", 0));
		assertEquals(1, highscore.getIntExtra("submitLevel", 0));
		assertEquals(200, highscore.getIntExtra("submitSpeedLevel", 0));
		// Only the first ten characters, the date, are compared, so a clock tick between the two
		// timestamps cannot fail the check.
		assertEquals(tritower.timestamp().substring(0, 10), highscore.getStringExtra("submitDateTime").substring(0, 10));

		// Back from the highscore screen, the start dialog lists Ann's entry; the second game over
		// is cancelled, which returns to that dialog with Ann still the only entry.
		controller.pause().resume();
		assertTrue(dialogText().contains("1. Ann - 25 score - level 1"));
		newGame();
		playOneAndEmptyThePile();
		press(BUTTON_NEGATIVE);
		assertTrue(dialogText().contains("1. Ann - 25 score - level 1\nSettings\nNew game\nHighscore"));
		assertEquals(1, game.highscorePosition(0));
	}

	@Test
	public void gameOverWithoutScoreShowsTheEndDialog() {
		launch();
		newGame();
		deal();
		// Without playing, the 23 draws end the game at score 0, and that dialog's only button
		// opens the highscore screen under request code 1.
		draw(23);
		idle(1000);
		assertEquals("Game over - level 1\nYour score: 0\nOK\n", dialogText());
		press(BUTTON_POSITIVE);
		nextStarted(tritowerhighscore.class, 1);
	}

	@Test
	public void theGameEndsWhenTheTimeRunsOut() {
		launch();
		// As on a phone, the game starts a fraction of a second off the whole second.
		idle(300);
		newGame();
		deal();
		play(0);
		// After the 300 ms offset, 199 more seconds leave 1 on the clock; the next second brings 0
		// and disables the cards, one more second opens the end dialog, whose name field shows
		// Triple Stack when no username is stored, and the clock then stays at 0.
		idle(199000);
		assertEquals("1", hud(TIMER));
		assertTrue(game.btn[1].isEnabled());
		idle(1000);
		assertEquals("0", hud(TIMER));
		assertFalse(game.btn[1].isEnabled());
		idle(1000);
		assertEquals("Game over - level 1\nYour score: 25\nTriple Stack\nCancel\nOK\n", dialogText());
		idle(3000);
		assertEquals("0", hud(TIMER));
	}

	@Test
	public void pauseStopsTheTimerAndLocksTheCards() {
		launch();
		newGame();
		idle(1000);
		// View 100 toggles the pause: while paused, 5 seconds leave the clock at 199 and the cards
		// disabled, and the second click enables them and lets the clock run on.
		game.findViewById(100).performClick();
		idle(5000);
		assertEquals("199", hud(TIMER));
		assertFalse(game.btn[0].isEnabled());
		game.findViewById(100).performClick();
		assertTrue(game.btn[0].isEnabled());
		idle(1000);
		assertEquals("198", hud(TIMER));
	}

	@Test
	public void recreationKeepsTheGameAndBringsBackTheLevelDialog() {
		launch();
		newGame();
		// Two plays pay 25 + 50 = 75 and one draw leaves 22 in the pile; removing 0 and 1 has
		// turned 10 face up, while 11 stays covered by 2.
		deal(2);
		play(0, 1);
		draw(1);
		int[] dealt = game.randomNumber.clone();
		game = controller.recreate().get();
		assertEquals("75 22 1", hud(SCORE) + " " + hud(LEFT) + " " + hud(LEVEL));
		assertArrayEquals(dealt, game.randomNumber);
		assertEquals(View.INVISIBLE, game.btn[1].getVisibility());
		assertSame(game.imageArray[dealt[10]], game.btn[10].getDrawable());
		assertSame(game.coverArray[5], game.btn[11].getDrawable());
		assertSame(game.imageArray[dealt[29]], game.btn[28].getDrawable());

		// Played in order, the rest of the board still fits after recreation and completes the
		// level; recreating again must show a new level dialog with the same text.
		for (int i = 2; i < 28; i++) {
			play(i);
		}
		idle(1000);
		android.app.AlertDialog before = dialog();
		assertTrue(dialogText().startsWith("You have completed level 1"));
		game = controller.recreate().get();
		assertNotSame(before, dialog());
		assertTrue(dialogText().startsWith("You have completed level 1"));
	}

	@Test
	public void helpOpensTheInstructionsAndTheTimerRunsOnAfterBack() {
		launch();
		// Help from the start dialog, menu item 3 and view 101 during play all start the info
		// screen under request code 2. After 2 seconds the clock shows 198, stays there while the
		// game is paused behind help, and after Back and resume goes on to 197.
		dialog().findViewById(R.id.imgBtnHelp).performClick();
		nextStarted(tritowerinfo.class, 2);
		shadowOf(game).clickMenuItem(3);
		nextStarted(tritowerinfo.class, 2);
		newGame();
		idle(2000);
		game.findViewById(101).performClick();
		Intent help = nextStarted(tritowerinfo.class, 2);
		controller.pause();
		idle(5000);
		assertEquals("198", hud(TIMER));

		tritowerinfo info = Robolectric.buildActivity(tritowerinfo.class, help).setup().get();
		assertTrue(texts(info.getWindow().getDecorView()).contains("A and K are neighbours"));
		info.onBackPressed();
		assertTrue(info.isFinishing());
		controller.resume();
		idle(1000);
		assertEquals("197", hud(TIMER));
	}

	@Test
	public void settingsAreStoredAndRebuildTheBoard() {
		launch();
		newGame();
		// Menu item 2 during a game asks to stop first and then opens settings under request code
		// 1; the values are set through the preferences, and a cancelled result plus resume
		// rebuild the board with the new background, cover 3 on all 30 buttons and 100 seconds.
		shadowOf(game).clickMenuItem(2);
		assertTrue(dialogText().startsWith("Stop the game"));
		press(BUTTON_POSITIVE);
		Intent settings = nextStarted(tritowersettings.class, 1);
		tritowersettings screen = Robolectric.buildActivity(tritowersettings.class, settings).setup().get();
		((ListPreference) screen.findPreference("background")).setValue("15");
		((ListPreference) screen.findPreference("card_cover")).setValue("3");
		((ListPreference) screen.findPreference("speed_level")).setValue("100");
		assertEquals("15", prefs().getString("background", null));
		controller.pause();
		shadowOf(game).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		controller.resume();
		assertEquals(Color.rgb(62, 93, 147), ((ColorDrawable) game.findViewById(R.id.mainlayout).getBackground()).getColor());
		for (int i = 0; i <= 29; i++) {
			assertSame(game.coverArray[3], game.btn[i].getDrawable());
		}
		assertEquals("100", hud(TIMER));
		assertTrue(dialogText().contains("Settings\nNew game\nHighscore"));
	}

	@Test
	public void exitAsksFirst() {
		launch();
		dialog().findViewById(R.id.imgBtnExit).performClick();
		assertEquals("Exit the game\nAre you sure?\nNo\nYes\n", dialogText());
		press(BUTTON_NEGATIVE);
		// After No, Back opens the same question again rather than finishing; only Yes finishes
		// the game.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog().isShowing());
		assertFalse(game.isFinishing());
		press(BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void ranksOneApartFitWhateverTheSuitAndAceWrapsToKing() {
		launch();
		newGame();
		for (int current = 0; current < 13; current++) {
			for (int rank = 0; rank < 13; rank++) {
				// Worked cases: current 0 (ace) against rank 12 (K) is 12 apart, the A-K wrap, and
				// fits; current 5 against rank 7 is 2 apart and does not. Suits follow (current +
				// rank) mod 4, so same and different suits both occur, and btnVisible[0] turning 0
				// shows that checkSelect took the card.
				int card = (current + rank) % 4 * 13 + rank;
				game.randomNumber[0] = card;
				game.cardId = current % 4 * 13 + current;
				game.btnVisible[0] = 1;
				game.checkSelect(card, 0);
				int apart = Math.abs(current - rank);
				assertEquals(current + "/" + rank, apart == 1 || apart == 12, game.btnVisible[0] == 0);
			}
		}
	}

	@Test
	public void aCardTurnsFaceUpOnlyWhenBothCardsOnItAreGone() {
		launch();
		newGame();
		// For each of the first 18 pairs, removing both must turn position 10+i face up, e.g.
		// {0,1} uncovers 10 and {23,24} uncovers 27, while removing one uncovers nothing. The last
		// four pairs are neighbours with no card above them both, so they uncover nothing.
		int[][] covers = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {7, 8}, {8, 9},
				{10, 11}, {11, 12}, {13, 14}, {14, 15}, {16, 17}, {17, 18}, {19, 20}, {21, 22}, {23, 24},
				{12, 13}, {15, 16}, {20, 21}, {22, 23}};
		for (int i = 0; i < covers.length; i++) {
			for (int gone = 1; gone <= 2; gone++) {
				Arrays.fill(game.btnVisible, 1);
				Arrays.fill(game.btnEnable, 0);
				for (int k = 0; k < gone; k++) {
					game.btnVisible[covers[i][k]] = 0;
				}
				game.checkVisible();
				int[] expected = new int[28];
				if (gone == 2 && i < 18) {
					expected[10 + i] = 1;
				}
				assertArrayEquals(Arrays.toString(covers[i]), expected, game.btnEnable);
			}
		}
	}

	@Test
	public void theStreakPaysUpTo250UntilADrawAndPeaksPayInTheOrderCleared() {
		launch();
		newGame();
		// Position 11 is played twelfth and so holds rank 12, a K, and the pile's first card is
		// also a K; after the draw (-1), position 12 with rank 0, an ace, fits by the A-K wrap.
		// The draw pays 0 and restarts the streak at 25, and the peaks pay 500, 750, 1000 in the
		// order cleared (27, 26, 25), each showing the matching star.
		dealForOrder(12, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 27, 26, 25);
		int[] order = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -1, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 27, 26, 25};
		int[] paid = new int[order.length];
		for (int k = 0, before = 0; k < order.length; k++) {
			if (order[k] < 0) {
				draw(1);
			} else {
				play(order[k]);
			}
			paid[k] = game.score - before;
			before = game.score;
		}
		assertArrayEquals(new int[] {25, 50, 75, 100, 125, 150, 175, 200, 225, 250, 250, 250, 0,
				25, 50, 75, 100, 125, 150, 175, 200, 225, 250, 250, 250, 250, 500, 750, 1000}, paid);
		assertSame(game.star500, star(3).getBackground());
		assertSame(game.star750, star(2).getBackground());
		assertSame(game.star1000, star(1).getBackground());
	}

	/** True when checkLastCard ends the game with this current card after these cards are gone. */
	private boolean endsWith(int current, int... gone) {
		game.newGame();
		deal();
		for (int position : gone) {
			game.btnVisible[position] = 0;
			game.btn[position].setVisibility(View.INVISIBLE);
		}
		game.checkVisible();
		// cardId is set after checkVisible, so the given current card is judged against the cards
		// now face up.
		game.cardId = current;
		game.checkLastCard();
		return !game.start;
	}

	@Test
	public void theLastCardEndsTheGameOnlyWhenNoFaceUpCardFits() {
		launch();
		newGame();
		// With deal(), face-up position i holds rank (i+1) mod 13. Ace 0 fits position 0's rank 1;
		// with 0 gone only ranks 2 to 10 remain, which fit neither ace 0 nor K 12; with 0, 1 and 2
		// gone, position 11 (rank 12) fits ace 13; with 0 and 1 gone, position 10 (rank 11) fits K
		// 25.
		assertFalse(endsWith(0));
		assertTrue(endsWith(0, 0));
		assertFalse(endsWith(13, 0, 1, 2));
		assertTrue(endsWith(12, 0));
		assertFalse(endsWith(25, 0, 1));
	}

	@Test
	public void equalScoresRankTheEarlierEntryAhead() {
		launch();
		// addItemDB takes name, level and score, as the start dialog line shows; Eve's 900 ties
		// Cy's but is added later and stays behind it.
		game.addItemDB("Ann", 2, 500);
		game.addItemDB("Bob", 3, 500);
		game.addItemDB("Cy", 4, 900);
		game.addItemDB("Dan", 5, 100);
		assertEquals(3, game.highscorePosition(500));
		assertEquals(1, game.highscorePosition(600));
		game.addItemDB("Eve", 6, 900);
		game = controller.recreate().get();
		assertTrue(dialogText().contains("1. Cy - 900 score - level 4"));
	}

	@Test
	public void speed100HalvesTheTimeDoublesTheTimeBonusAndTakes5SecondsALevel() {
		// At speed 100 the clock starts at 100 and the time bonus pays 10 a second, 100 x 10 =
		// 1000, since no time has passed; the next level starts 5 seconds shorter, at 95.
		prefs().edit().putString("speed_level", "100").commit();
		launch();
		assertEquals("100", hud(TIMER));
		newGame();
		assertEquals("100", hud(TIMER));
		deal();
		for (int i = 0; i < 28; i++) {
			play(i);
		}
		idle(1000);
		assertTrue(dialogText().contains("Time bonus (100 x 10): 1000\n"));
		press(BUTTON_POSITIVE);
		assertEquals("95", hud(TIMER));
	}
}
