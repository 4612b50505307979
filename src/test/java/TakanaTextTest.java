/*
 * Drives the whole editor the way a user would: each test starts the application through its main
 * method, finds the frame it shows, then clicks menu items, feeds fake drops or calls the print
 * routine directly, and checks the text area, title, menu state and saved bytes. Modal dialogs
 * block the event thread, so answer runs each action there while a helper thread finds every new
 * modal dialog and answers it in order. Files are written and read in a per-test temporary folder,
 * and each test closes the frame and the replace dialog afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DebugGraphics;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// TakanaText を main と同じく起動し、メニューとダイアログを使う利用者として試す
public class TakanaTextTest {
	/**
	 * Two lines ending in newlines, with only characters that Shift_JIS, EUC-JP, ISO-2022-JP and
	 * the Unicode charsets can all encode, so one text serves every charset test.
	 */
	static final String JAPANESE = "吾輩は猫である。名前はまだ無い。どこで生れたかとんと見当がつかぬ。\n何でも薄暗いじめじめした所でニャーニャー泣いていた事だけは記憶している。\n";
	@TempDir
	File dir;
	/**
	 * The frame shown by main for the current test; fields such as area, chooser and the menu
	 * items are read straight from it.
	 */
	TakanaText frame;

	@BeforeEach
	void start() throws Exception {
		SwingUtilities.invokeAndWait(() -> TakanaText.main(new String[0]));
		for (Frame f : Frame.getFrames()) {
			// Frames disposed by earlier tests can still be listed by getFrames, so only the one
			// that is showing is taken.
			if (f instanceof TakanaText && f.isShowing()) frame = (TakanaText) f;
		}
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The replace dialog is its own window and would stay open after findAndReplace, so it
			// is disposed along with the frame.
			frame.replaceDialog.dispose();
			frame.dispose();
		});
	}

	// 操作をEDTで行い、開いたモーダルダイアログに順に answers で答える（最後のメッセージを返す）
	@SafeVarargs
	final String answer(Runnable action, Consumer<JDialog>... answers) throws Exception {
		// Dialogs already answered; excluding them makes each later answer wait for the next modal
		// dialog, such as the file chooser after a confirm box.
		List<JDialog> found = new ArrayList<JDialog>();
		String[] said = { null };
		Thread t = new Thread(() -> {
			for (Consumer<JDialog> answer : answers) {
				JDialog d = null;
				// Polls every 100 ms for up to about ten seconds; if no new dialog appears the
				// thread gives up and the remaining answers are not used.
				for (int i = 0; i < 100 && d == null; i++) {
					sleep(100);
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && !found.contains(w)) d = (JDialog) w;
					}
				}
				if (d == null) return;
				found.add(d);
				JDialog dialog = d;
				SwingUtilities.invokeLater(() -> {
					// The message is read before answering, because setting the value closes the
					// dialog; said keeps only the last option pane's message, while chooser or
					// color dialogs leave it unchanged.
					if (dialog.getContentPane().getComponent(0) instanceof JOptionPane) said[0] = String.valueOf(pane(dialog).getMessage());
					answer.accept(dialog);
				});
			}
		});
		t.start();
		// The action blocks here while its modal dialog is open, and the modal loop still runs the
		// answers queued with invokeLater.
		SwingUtilities.invokeAndWait(action);
		t.join();
		return said[0];
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static JOptionPane pane(JDialog d) {
		return (JOptionPane) d.getContentPane().getComponent(0);
	}

	static Consumer<JDialog> reply(int option) {
		// Setting the value on the option pane closes its dialog and becomes the option the code
		// under test gets back.
		return d -> pane(d).setValue(option);
	}

	Consumer<JDialog> choose(File file) {
		return d -> {
			// Selecting then approving makes the shared chooser return as if the user chose this
			// file, even one that does not exist.
			frame.chooser.setSelectedFile(file);
			frame.chooser.approveSelection();
		};
	}

	void open(File file) throws Exception {
		answer(frame.open::doClick, choose(file));
	}

	File saveAs(String name) throws Exception {
		File file = new File(dir, name);
		answer(frame.saveAs::doClick, choose(file));
		return file;
	}

	File write(String name, String charset) throws Exception {
		File file = new File(dir, name);
		// Writes the sample text in the given charset without any byte order mark, so opening it
		// must detect the charset from the bytes.
		Files.write(file.toPath(), JAPANESE.getBytes(charset));
		return file;
	}

	void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	void newFileAsksBeforeDroppingChanges() throws Exception {
		open(write("a.txt", "UTF-8"));
		onEdt(() -> frame.area.append("追加"));
		// Cancel on the save prompt must leave the changed text in place.
		String said = answer(frame.newFile::doClick, reply(JOptionPane.CANCEL_OPTION));
		assertTrue(said.contains("保存しますか？"));
		assertEquals(JAPANESE + "追加", frame.area.getText());
		// 確認ダイアログを閉じるボタンで閉じてもキャンセル
		answer(frame.newFile::doClick, d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		assertEquals(JAPANESE + "追加", frame.area.getText());
		answer(frame.newFile::doClick, reply(JOptionPane.NO_OPTION));
		assertEquals("", frame.area.getText());
		// Answering no drops the text and resets the title to the untitled name.
		assertEquals("無題 - TakanaText", frame.getTitle());
	}

	@Test
	void yesSavesFirstAndCancelledOrFailedSaveKeepsText() throws Exception {
		onEdt(() -> frame.area.setText("メモ"));
		// Yes opens the save chooser; cancelling it must also cancel the new file.
		answer(frame.newFile::doClick, reply(JOptionPane.YES_OPTION), d -> frame.chooser.cancelSelection());
		assertEquals("メモ", frame.area.getText());
		File file = new File(dir, "memo.txt");
		answer(frame.newFile::doClick, reply(JOptionPane.YES_OPTION), choose(file));
		assertEquals("", frame.area.getText());
		// The text has no newline, so only the charset matters, and a new editor saves in the
		// platform default charset.
		assertArrayEquals("メモ".getBytes(Charset.defaultCharset()), Files.readAllBytes(file.toPath()));
		onEdt(() -> frame.area.setText("メモ"));
		// Three answers in turn: yes, a path under a folder that does not exist, then OK on the
		// write error, after which the text must still be there.
		String said = answer(frame.newFile::doClick, reply(JOptionPane.YES_OPTION), choose(new File(dir, "none/memo.txt")), reply(JOptionPane.OK_OPTION));
		assertEquals("ファイル書き込みに失敗しました。", said);
		assertEquals("メモ", frame.area.getText());
	}

	@Test
	void openDetectsJapaneseCharsets() throws Exception {
		for (String charset : new String[] { "Shift_JIS", "EUC-JP", "UTF-8" }) {
			File file = write(charset + ".txt", charset);
			open(file);
			assertEquals(JAPANESE, frame.area.getText());
			assertEquals(file.getName() + " - TakanaText", frame.getTitle());
			// Comparing Charset objects lets an alias name held in code match the canonical name.
			assertEquals(Charset.forName(charset), Charset.forName(frame.code));
			assertTrue(frame.charCodePre.isEnabled() && frame.charCodePre.isSelected());
			// After opening, the same-as-original charset item is enabled, selected and labelled
			// with the detected charset.
			assertTrue(frame.charCodePre.getText().startsWith("元と同じ("));
		}
	}

	@Test
	void openReportsUnreadableFile() throws Exception {
		// The chooser approves a missing file, so the read fails and its error message is checked.
		String said = answer(frame.open::doClick, choose(new File(dir, "none.txt")), reply(JOptionPane.OK_OPTION));
		assertEquals("ファイル読み込みに失敗しました。", said);
	}

	DropTargetDropEvent drop(File... files) {
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}
			public Object getTransferData(DataFlavor flavor) {
				return Arrays.asList(files);
			}
		};
		// getTransferable is overridden because the base event would ask the platform drag system
		// for data; passing this event to the DropTarget runs the frame's drop handling without a
		// real drag.
		return new DropTargetDropEvent(frame.getDropTarget().getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			private static final long serialVersionUID = 0L;
			public Transferable getTransferable() {
				return t;
			}
		};
	}

	@Test
	void dropOpensOneFileOnly() throws Exception {
		File file = write("d.txt", "EUC-JP");
		// A dropped folder is refused with a message, and so are two files; neither changes the
		// empty text.
		String said = answer(() -> frame.getDropTarget().drop(drop(dir)), reply(JOptionPane.OK_OPTION));
		assertEquals("フォルダが選択されています。", said);
		said = answer(() -> frame.getDropTarget().drop(drop(file, file)), reply(JOptionPane.OK_OPTION));
		assertEquals("複数のファイルが選択されています。", said);
		assertEquals("", frame.area.getText());
		onEdt(() -> frame.getDropTarget().drop(drop(file)));
		assertEquals(JAPANESE, frame.area.getText());
		assertEquals("d.txt - TakanaText", frame.getTitle());
	}

	@Test
	void saveWritesAndStaysDisabledUntilChanged() throws Exception {
		File file = write("s.txt", "UTF-8");
		open(file);
		// Right after opening there is nothing to save, so save stays disabled until the text
		// changes.
		assertFalse(frame.save.isEnabled());
		onEdt(() -> frame.area.append("終"));
		assertTrue(frame.save.isEnabled());
		onEdt(frame.save::doClick);
		assertFalse(frame.save.isEnabled());
		// The file keeps the charset it was opened in, UTF-8 here, and lines end with the frame's
		// separator br, so that is mapped back to a newline before comparing.
		assertEquals(JAPANESE + "終", new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(frame.br, "\n"));
		File other = saveAs("other.txt");
		assertEquals("other.txt - TakanaText", frame.getTitle());
		// Save as writes the same bytes as save, and the title follows the new file.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(other.toPath()));
	}

	@Test
	void saveUsesChosenLineSeparator() throws Exception {
		onEdt(() -> frame.area.setText("a\nb\n"));
		JRadioButtonMenuItem[] items = { frame.lineSeparatorCRLF, frame.lineSeparatorLF, frame.lineSeparatorCR };
		String[] codes = { "\r\n", "\n", "\r" };
		for (int i = 0; i < items.length; i++) {
			onEdt(items[i]::doClick);
			File file = saveAs("br" + i + ".txt");
			// The text is ASCII, so only the separator differs; for example the CR item gives
			// "a\rb\r".
			assertEquals("a" + codes[i] + "b" + codes[i], new String(Files.readAllBytes(file.toPath()), "US-ASCII"));
		}
	}

	@Test
	void saveUsesChosenCharset() throws Exception {
		onEdt(() -> frame.area.setText(JAPANESE));
		JRadioButtonMenuItem[] items = { frame.charCodeSJIS, frame.charCodeJIS, frame.charCodeEUC, frame.charCodeUTF8, frame.charCodeUTF16, frame.charCodeDefault };
		String[] charsets = { "Shift_JIS", "ISO-2022-JP", "EUC-JP", "UTF-8", "UTF-16", Charset.defaultCharset().name() };
		// LF is chosen first so the saved bytes can equal the sample text, which ends lines with a
		// newline; the UTF-16 encoder adds its byte order mark on both sides.
		onEdt(frame.lineSeparatorLF::doClick);
		for (int i = 0; i < items.length; i++) {
			onEdt(items[i]::doClick);
			File file = saveAs("code" + i + ".txt");
			assertArrayEquals(JAPANESE.getBytes(charsets[i]), Files.readAllBytes(file.toPath()), charsets[i]);
		}
		open(write("pre.txt", "Shift_JIS"));
		onEdt(frame.charCodeUTF8::doClick);
		// After opening a Shift_JIS file, choosing UTF-8 and then same-as-original must save as
		// Shift_JIS again.
		onEdt(frame.charCodePre::doClick);
		File file = saveAs("pre2.txt");
		assertArrayEquals(JAPANESE.getBytes("Shift_JIS"), Files.readAllBytes(file.toPath()));
	}

	@Test
	void printLaysOutEveryCharacterOnce() throws Exception {
		String said = answer(frame.print::doClick, reply(JOptionPane.OK_OPTION));
		assertEquals("印刷内容がありません。", said);
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= 150; i++) {
			text.append("L" + i);
			if (i % 7 == 0) for (int w = 0; w < 30; w++) text.append("折り返し");
			text.append("\n");
		}
		onEdt(() -> frame.area.setText(text.toString()));
		// 印刷ダイアログは閉じて取り消し、ページは画像へ描く
		answer(frame.print::doClick, w -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		List<List<String>> pages = new ArrayList<List<String>>();
		while (true) {
			List<String> drawn = new ArrayList<String>();
			// DebugGraphics is a concrete Graphics wrapper; overriding drawString records each
			// drawn string for the page instead of drawing it.
			Graphics g = new DebugGraphics(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).createGraphics()) {
				public void drawString(String s, int x, int y) {
					drawn.add(s);
				}
			};
			// Pages are asked for by index from zero until the printable answers NO_SUCH_PAGE, the
			// way a printer job would.
			if (frame.printWork.print(g, new PageFormat(), pages.size()) == Printable.NO_SUCH_PAGE) break;
			pages.add(drawn);
		}
		assertTrue(pages.size() > 2);
		StringBuilder body = new StringBuilder();
		for (int p = 0; p < pages.size(); p++) {
			List<String> drawn = pages.get(p);
			assertEquals("無題", drawn.get(0));
			// Each page starts with the document title and ends with a "page n/total" footer;
			// everything between is body text.
			assertEquals("page " + (p + 1) + "/" + pages.size(), drawn.get(drawn.size() - 1));
			for (String s : drawn.subList(1, drawn.size() - 1)) body.append(s);
		}
		// Joined body strings must equal the text without newlines, so no character is lost or
		// repeated at a wrap or page break, and more than two pages test several breaks.
		assertEquals(text.toString().replace("\n", ""), body.toString());
	}

	@Test
	void exitAsksOnlyWhenChanged() throws Exception {
		// Allows every permission except exit, which throws with the status so System.exit can be
		// seen without ending the test run.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			onEdt(() -> frame.area.setText("変更"));
			String said = answer(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)), reply(JOptionPane.CANCEL_OPTION));
			assertTrue(said.contains("保存しますか？"));
			// Cancel on the close prompt must keep the window open.
			assertTrue(frame.isShowing());
			answer(frame.newFile::doClick, reply(JOptionPane.NO_OPTION));
			// With no unsaved change, exit must not ask; invokeAndWait wraps the SecurityException
			// from exit in InvocationTargetException.
			InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> onEdt(frame.exit::doClick));
			assertEquals("exit 0", e.getCause().getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	void click(MenuItem item) throws Exception {
		// These popup items are AWT MenuItems without doClick, so an action event carrying the
		// label as command is dispatched instead.
		onEdt(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel())));
	}

	@Test
	void editMenuAndPopupCutCopyPasteSelectAll() throws Exception {
		onEdt(() -> frame.area.setText("あいう"));
		// With nothing selected, cut and copy stay disabled in both the menu and the popup.
		assertFalse(frame.cut.isEnabled() || frame.copy.isEnabled() || frame.popupCut.isEnabled());
		onEdt(frame.selectall::doClick);
		assertTrue(frame.cut.isEnabled() && frame.copy.isEnabled() && frame.popupCopy.isEnabled());
		onEdt(frame.copy::doClick);
		onEdt(() -> frame.area.setCaretPosition(3));
		onEdt(frame.paste::doClick);
		assertEquals("あいうあいう", frame.area.getText());
		onEdt(() -> frame.area.select(0, 2));
		click(frame.popupCut);
		// Cutting the first two characters of six leaves four, and with no selection left cut is
		// disabled again.
		assertEquals("うあいう", frame.area.getText());
		assertFalse(frame.cut.isEnabled());
		click(frame.popupPaste);
		assertEquals("あいうあいう", frame.area.getText());
		click(frame.popupSelectall);
		assertEquals("あいうあいう", frame.area.getSelectedText());
		onEdt(frame.cut::doClick);
		assertEquals("", frame.area.getText());
		// The clipboard still holds the six characters cut by the menu, so the popup paste
		// restores them before a one-character copy and paste.
		click(frame.popupPaste);
		onEdt(() -> frame.area.select(0, 1));
		click(frame.popupCopy);
		onEdt(() -> frame.area.setCaretPosition(0));
		onEdt(frame.paste::doClick);
		assertEquals("ああいうあいう", frame.area.getText());
	}

	// 右ボタンを押した位置の右下に、白い編集領域ではない（メニューの枠と項目の）点があるか
	boolean popupDrawn(Robot robot, Point p) {
		// A 60 by 60 pixel square starting at the pressed point.
		BufferedImage image = robot.createScreenCapture(new Rectangle(p.x, p.y, 60, 60));
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 60; y++) {
				if (image.getRGB(x, y) != frame.area.getBackground().getRGB()) return true;
			}
		}
		return false;
	}

	@Test
	void rightPressOpensPopup() throws Exception {
		Robot robot = new Robot();
		robot.waitForIdle();
		Point p = frame.area.getLocationOnScreen();
		p.translate(100, 100);
		// Before the press, the empty area at that point must be plain background.
		assertFalse(popupDrawn(robot, p));
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		robot.waitForIdle();
		// The extra wait gives the popup time to be painted on screen before the capture.
		sleep(500);
		assertTrue(popupDrawn(robot, p));
	}

	@Test
	void findAndReplace() throws Exception {
		TakanaTextReplaceDialog r = frame.replaceDialog;
		onEdt(() -> frame.area.setText("猫と猫と猫"));
		onEdt(frame.replace::doClick);
		assertTrue(r.isShowing());
		// Search, replace and replace all stay disabled while the search text is empty.
		assertFalse(r.search.isEnabled() || r.replace.isEnabled() || r.all.isEnabled());
		onEdt(() -> r.before.setText("猫"));
		assertTrue(r.search.isEnabled() && r.replace.isEnabled() && r.all.isEnabled());
		onEdt(r.search::doClick);
		onEdt(r.search::doClick);
		// Two searches select the first match at 0 and then the second at 2.
		assertEquals(2, frame.area.getSelectionStart());
		onEdt(() -> r.after.setText("犬"));
		onEdt(r.replace::doClick);
		assertEquals("猫と犬と猫", frame.area.getText());
		// Replace swaps the selected match and then selects the next one, at 4.
		assertEquals(4, frame.area.getSelectionStart());
		onEdt(r.search::doClick);
		// With no match after the selection, search wraps back to the start.
		assertEquals(0, frame.area.getSelectionStart());
		assertEquals("猫", frame.area.getSelectedText());
		String said = answer(r.all::doClick, reply(JOptionPane.OK_OPTION));
		// Replace all reports how many it replaced; two matches remain here.
		assertEquals("2個置換しました", said);
		assertEquals("犬と犬と犬", frame.area.getText());
		said = answer(r.search::doClick, reply(JOptionPane.OK_OPTION));
		assertEquals("\"猫\"が見つかりません", said);
	}

	@Test
	void settingsChangeTheTextArea() throws Exception {
		onEdt(frame.linewrap::doClick);
		assertTrue(frame.area.getLineWrap());
		answer(frame.textSize::doClick, d -> {
			// The size is typed as the input value of the option pane before OK.
			pane(d).setInputValue("24");
			pane(d).setValue(JOptionPane.OK_OPTION);
		});
		assertEquals(24, frame.area.getFont().getSize());
		// The last entry of the font list is chosen, and the size set before must be kept.
		String font = frame.fontList[frame.fontList.length - 1];
		answer(frame.textFont::doClick, d -> {
			pane(d).setInputValue(font);
			pane(d).setValue(JOptionPane.OK_OPTION);
		});
		assertEquals(font, frame.area.getFont().getName());
		assertEquals(24, frame.area.getFont().getSize());
		JMenuItem[] items = { frame.colorText, frame.colorBack };
		for (JMenuItem item : items) {
			answer(item::doClick, d -> {
				((JColorChooser) d.getContentPane().getComponent(0)).setColor(Color.RED);
				d.getRootPane().getDefaultButton().doClick();
			});
		}
		assertEquals(Color.RED, frame.area.getForeground());
		assertEquals(Color.RED, frame.area.getBackground());
	}

	@Test
	void versionShowsDialog() throws Exception {
		String said = answer(frame.version::doClick, reply(JOptionPane.OK_OPTION));
		// The message starts with the application name and version.
		assertTrue(said.startsWith("TakanaText version 1.4"));
	}
}
