/*
 * Robolectric tests of the highscore screen: the local list kept by the game, clearing it, and the
 * global list and score submission against the HighscoreServer stub on the loopback address. The
 * screen is opened either from the game's start dialog or with the intent the game sends after a
 * stored game, which offers to submit it. Network requests run in the background, so await sleeps
 * and runs the main looper until the expected dialog or rows appear. The stub, when started, is
 * stopped after each test.
 */
package com.be.android.tritower;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import stubs.HighscoreServer;

public class HighscoreTest extends TestBase {
	/**
	 * Set only by startServer; it stays null in tests that reach no server.
	 */
	private HighscoreServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and highscore_url then points the screen at it.
		server = new HighscoreServer(0);
		prefs().edit().putString("highscore_url", "http://127.0.0.1:" + server.port() + "/").commit();
	}

	/** Opens the highscore screen with the intent that the game's start dialog sends. */
	private tritowerhighscore openFromStartDialog() {
		if (game == null) {
			launch();
		}
		// The start dialog's positive button is Highscore; the screen is built from the intent it
		// started.
		press(BUTTON_POSITIVE);
		return open(shadowOf(game).getNextStartedActivityForResult().intent);
	}

	/** The intent that the game sends after a saved game, offering to submit it. */
	private Intent afterGame(String name, int score) {
		if (game == null) {
			launch();
		}
		// The date-time comes from tritower.timestamp, which the stub parses to filter the week;
		// level 2 and speed 200 are fixed.
		return new Intent(game, tritowerhighscore.class)
				.putExtra("submitUsername", name).putExtra("submitDateTime", tritower.timestamp())
				.putExtra("submitScore", score).putExtra("submitLevel", 2).putExtra("submitSpeedLevel", 200);
	}

	private static tritowerhighscore open(Intent intent) {
		return Robolectric.buildActivity(tritowerhighscore.class, intent).setup().get();
	}

	/** Rows of the list, cells separated by blanks. */
	private static String rows(tritowerhighscore screen) {
		ListView list = screen.findViewById(R.id.lvwData);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's texts are joined by blanks; after a clear the result is empty.
			rows.append(texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('\n');
		}
		return rows.toString();
	}

	/** Runs the main looper, for 30 s at most, until the background request has answered. */
	private static void await(BooleanSupplier answered) throws InterruptedException {
		// 3000 rounds of a 10 ms sleep give the 30 s limit; idle(0) runs whatever the background
		// work posted to the main looper, so its result can reach the screen.
		for (int i = 0; i < 3000 && !answered.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(0);
		}
	}

	private static String awaitDialog(String text) throws InterruptedException {
		await(() -> dialog().isShowing() && dialogText().contains(text));
		return dialogText();
	}

	@Test
	public void theLocalListShowsTheBestEntriesUpToTheSetNumber() {
		// A highscore_positions of 2 limits the list to Bob's 900 and Cy's 500, best first; \S+
		// matches the time of day.
		prefs().edit().putString("highscore_positions", "2").commit();
		launch();
		game.addItemDB("Ann", 2, 300);
		game.addItemDB("Bob", 4, 900);
		game.addItemDB("Cy", 3, 500);
		String today = tritower.timestamp().substring(0, 10);
		String rows = rows(openFromStartDialog());
		assertTrue(rows, rows.matches("1\\. Bob " + today + " - \\S+ 4 900\n2\\. Cy " + today + " - \\S+ 3 500\n"));
	}

	@Test
	public void clearEmptiesTheListAfterAskingAndAnEmptyTableSaysSo() {
		launch();
		game.addItemDB("Ann", 2, 300);
		tritowerhighscore screen = openFromStartDialog();
		// Menu item 2 asks before clearing, and on an empty table it only reports that there is
		// none; item 3 closes the screen.
		shadowOf(screen).clickMenuItem(2);
		assertTrue(dialogText().startsWith("Clear highscore\nAll local highscores will be deleted."));
		press(BUTTON_POSITIVE);
		assertEquals("", rows(screen));
		shadowOf(screen).clickMenuItem(2);
		assertEquals("No highscore yet.\nOK\n", dialogText());
		shadowOf(screen).clickMenuItem(3);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theGlobalListShowsWhatWasSubmittedBestFirst() throws Exception {
		startServer();
		tritowerhighscore screen = null;
		// Each entry is submitted and awaited before the next, so both reach the stub; the first
		// choice of the list dialog then loads the global list, best first.
		for (String[] entry : new String[][] {{"Ann", "300"}, {"Bob", "900"}}) {
			screen = open(afterGame(entry[0], Integer.parseInt(entry[1])));
			press(BUTTON_POSITIVE);
			awaitDialog("Position");
		}
		screen.findViewById(R.id.btnGlobalHighscore).performClick();
		shadowOf(dialog()).clickOnItem(0);
		tritowerhighscore global = screen;
		await(() -> !rows(global).isEmpty());
		String rows = rows(global);
		assertTrue(rows, rows.matches("1\\. Bob \\S+ - \\S+ 2 900\n2\\. Ann \\S+ - \\S+ 2 300\n"));
	}

	@Test
	public void aSubmittedScoreIsPlacedAndASecondCopyAlreadyExists() throws Exception {
		startServer();
		Intent ann = afterGame("Ann", 700);
		open(ann);
		// Bob's 800 beats Ann's 700, so he is first too; sending Ann's intent again repeats name,
		// date-time and score, which the stub answers with code 1, shown as Entry already exists.
		assertTrue(dialogText().startsWith("Submit your score\nName: Ann\nscore: 700\nlevel: 2"));
		press(BUTTON_POSITIVE);
		assertEquals("Global highscore\nPosition: 1 this week\nName: Ann\nscore: 700\nlevel: 2\nOK\n", awaitDialog("Position"));
		open(afterGame("Bob", 800));
		press(BUTTON_POSITIVE);
		assertTrue(awaitDialog("Position").startsWith("Global highscore\nPosition: 1 this week\nName: Bob"));
		open(ann);
		press(BUTTON_POSITIVE);
		assertTrue(awaitDialog("exists").startsWith("Entry already exists\nName: Ann"));
	}

	@Test
	public void withoutANetworkTheGlobalListSaysNoConnection() {
		tritowerhighscore screen = openFromStartDialog();
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.btnGlobalHighscore).performClick();
		assertEquals("No internet connection.\nOK\n", dialogText());
	}

	@Test
	public void aServerThatIsAwayIsNotAvailableForListOrSubmit() throws Exception {
		int closedPort;
		// Closing the socket at once leaves a port with nothing listening, so both the submit and
		// the fourth choice under menu item 1 fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		prefs().edit().putString("highscore_url", "http://127.0.0.1:" + closedPort + "/").commit();
		tritowerhighscore screen = open(afterGame("Ann", 700));
		press(BUTTON_POSITIVE);
		assertEquals("Error\nThe highscore server is not available.\nOK\n", awaitDialog("not available"));
		press(BUTTON_POSITIVE);
		shadowOf(screen).clickMenuItem(1);
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("Error\nThe highscore server is not available.\nOK\n", awaitDialog("not available"));
	}

	@Test
	public void eachOtherServerAnswerOpensItsOwnDialog() {
		tritowerhighscore screen = openFromStartDialog();
		String[][] answers = {{"2,500", "Global highscore\nYou are not in the top 500"},
				{"3,0", "Error\nThe score could not be checked."},
				{"4,0", "Error\nThe highscore server is being maintained."},
				{"5,0", "Error\nPlease update the game"}};
		for (String[] answer : answers) {
			// Each value is a stub-style "code,rank" answer set directly, and submitScoreCheck
			// turns codes 2 to 5 into their own dialogs.
			screen.check_user_position = answer[0];
			screen.submitScoreCheck();
			assertTrue(dialogText(), dialogText().startsWith(answer[1]));
		}
	}
}
