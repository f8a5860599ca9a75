/*
 * Checks that a best score is written as record 1 of the sp store and is read back after the
 * MIDlet restarts in the same host, and that a lower score changes neither.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class HighScoreTest extends GameHarness
{
	/**
	 * Starts a run with the left soft key's rider, sets the score, and quits through the options'
	 * first entry.
	 */
	static void scoreAndQuit(int score) throws Exception
	{
		play(LEFT_SOFTKEY);
		set("Score", score);
		press(RIGHT_SOFTKEY);
		press(key(Canvas.FIRE));
		assertEquals(MENU, screen());
	}

	static byte[] record() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("sp", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void aHigherScoreIsSavedAndReadBackOnTheNextStart() throws Exception
	{
		startAtMenu();
		scoreAndQuit(70000);
		assertArrayEquals(new byte[] { 0x70, 0x11, 0x01, 0x00 }, record());

		// The game exits, and the host starts it anew with the same record stores.
		Snowboarder first = midlet;
		midlet.midletExit();
		until(() -> MIDletBridge.getCurrentMIDlet() != first);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
		assertEquals(false, midlet == first);
		assertEquals(70000, get("hiscore"));
		press(key(Canvas.FIRE));
		paint();

		// 500 is below 70000, so both hiscore and the stored bytes must stay as they were.
		scoreAndQuit(500);
		assertEquals(70000, get("hiscore"));
		assertArrayEquals(new byte[] { 0x70, 0x11, 0x01, 0x00 }, record());
	}
}
