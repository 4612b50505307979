/*
 * A Swing text editor window that opens, edits, saves and prints plain text files, with this one
 * frame class handling its own menu, popup, mouse, key, focus, window and drop events. A file
 * arrives through the open dialog or as a dropped file. checkCode detects its encoding with
 * UniversalDetector, loadData reads it line by line into the text area, and saveData writes the
 * text back with the chosen line separator and charset. The fields br, code and codePre carry
 * those choices between the setting menu and the load and save paths. The enabled state of the
 * save menu item doubles as the unsaved-changes flag: document edits turn it on, successful loads
 * and saves turn it off, and saveUpdatedDataAndContinue checks it before any action that would
 * discard text.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import javax.print.PrintException;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Registered as the listener for each of its own components, so actionPerformed tells events apart
 * by comparing the source against each menu field by identity.
 */
public class TakanaText extends JFrame
		implements ActionListener, DocumentListener, MouseListener, KeyListener, FocusListener, WindowListener,
		DropTargetListener {
	private static final long serialVersionUID = 0L;

	/**
	 * The close operation does nothing, so windowClosing can route through actionExit and ask
	 * about unsaved text. The frame is centred on screen after it is shown.
	 */
	public static void main(String[] args) {
		TakanaText frame = new TakanaText();
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setVisible(true);
		frame.setLocationRelativeTo(null);
	}

	/**
	 * Suffix appended to the file name, or to the untitled label, in the window title.
	 */
	final String title = " - TakanaText";
	JTextArea area;					// テキスト編集領域
	JTextComponent textComponent;	// テキスト編集領域（編集操作用）
	JMenuBar mainMenu = new JMenuBar();				// メインメニュー
	JMenu file = new JMenu("ファイル(F)");			// ファイルメニュー
	JMenuItem newFile = new JMenuItem("新規(N)");
	JMenuItem open = new JMenuItem("開く(O)...");
	JMenuItem save = new JMenuItem("上書き保存(S)");
	JMenuItem saveAs = new JMenuItem("名前を付けて保存(R)...");
	JMenuItem print = new JMenuItem("印刷(P)...");
	JMenuItem exit = new JMenuItem("終了(X)");
	JMenu edit = new JMenu("編集(E)");				// 編集メニュー
	JMenuItem cut = new JMenuItem("カット(X)");
	JMenuItem copy = new JMenuItem("コピー(C)");
	JMenuItem paste = new JMenuItem("ペースト(V)");
	JMenuItem replace = new JMenuItem("検索・置換(L)...");
	JMenuItem selectall = new JMenuItem("全て選択(A)");
	JMenu setting = new JMenu("設定(S)");			// 設定メニュー
	JCheckBoxMenuItem linewrap = new JCheckBoxMenuItem("折り返し(W)");
	JMenuItem textSize = new JMenuItem("文字サイズ(Z)...");
	JMenuItem textFont = new JMenuItem("フォント(F)...");
	JMenuItem colorText = new JMenuItem("文字色(T)...");
	JMenuItem colorBack = new JMenuItem("背景色(B)...");
	JMenu lineSeparator = new JMenu("保存時の改行コード");
	JRadioButtonMenuItem lineSeparatorCRLF = new JRadioButtonMenuItem("CRLF(Windows)");
	JRadioButtonMenuItem lineSeparatorLF = new JRadioButtonMenuItem("LF(UNIX系)");
	JRadioButtonMenuItem lineSeparatorCR = new JRadioButtonMenuItem("CR(Mac)");
	JMenu charCode = new JMenu("保存時の文字コード");
	JRadioButtonMenuItem charCodePre = new JRadioButtonMenuItem("元と同じ");
	JRadioButtonMenuItem charCodeSJIS = new JRadioButtonMenuItem("Shift_JIS");
	JRadioButtonMenuItem charCodeJIS = new JRadioButtonMenuItem("JIS(ISO-2022-JP)");
	JRadioButtonMenuItem charCodeEUC = new JRadioButtonMenuItem("EUC-JP");
	JRadioButtonMenuItem charCodeUTF8 = new JRadioButtonMenuItem("UTF-8");
	JRadioButtonMenuItem charCodeUTF16 = new JRadioButtonMenuItem("UTF-16");
	JRadioButtonMenuItem charCodeDefault = new JRadioButtonMenuItem("system default");
	JMenu help = new JMenu("ヘルプ(H)");				// ヘルプメニュー
	JMenuItem version = new JMenuItem("バージョン(V)");
	PopupMenu popupMenu = new PopupMenu("PopupMenu");	// ポップアップメニュー
	MenuItem popupCut = new MenuItem("カット");
	MenuItem popupCopy = new MenuItem("コピー");
	MenuItem popupPaste = new MenuItem("ペースト");
	MenuItem popupSelectall = new MenuItem("全て選択");
	JFileChooser chooser = new JFileChooser();				// ファイル選択ダイアログ
	/**
	 * Null means the text has no file yet, which keeps the save item disabled and sends a plain
	 * save to the save-as dialog.
	 */
	File saveFile = null;									// 読み込み・保存で使ったファイル
	TakanaTextReplaceDialog replaceDialog = new TakanaTextReplaceDialog(this);		// 置換ダイアログ
	TakanaTextPrint printWork = new TakanaTextPrint();
	String[] fontList;										// フォントリスト
	/**
	 * Choices for the size dialog; the selected string is parsed as a float point size.
	 */
	String[] sizeList = { "8", "9", "10", "11", "12", "13", "14", "16", "18", "20", "24", "28", "32", "36", "48", "72" };
	/**
	 * Written in place of each newline on save; starts as the platform separator.
	 */
	String br;					// 保存時の改行コード
	/**
	 * Charset name used by the writer on save and the reader on load. Null selects the platform
	 * default for writing and JISAutoDetect for reading.
	 */
	String code;				// 保存時の文字コード
	/**
	 * Charset last detected by checkCode, restored when the same-as-original item is chosen; null
	 * when nothing was detected.
	 */
	String codePre;				// 読み込み時の文字コード

	// コンストラクタ
	public TakanaText() {
		// フレームの設定
		this.setTitle("無題 - TakanaText");
		this.setSize(500, 600);
		// テキスト編集領域とスクロールパネルの準備
		area = new JTextArea();
		area.setLineWrap(false);	// デフォルトは折り返しなし
		area.setFont(new Font("Dialog.plain", Font.PLAIN, 12));
		area.setTabSize(TakanaTextPrint.TAB_SPACE);	// タブの幅
		// Edit actions go through this reference, which points to the same object as area.
		textComponent = area;
		JScrollPane scPanel = new JScrollPane(area);
		Container cp = this.getContentPane();
		cp.add(scPanel);
		// ラジオボタングループ登録
		ButtonGroup bgLineSeparator = new ButtonGroup();
		bgLineSeparator.add(lineSeparatorCRLF);
		bgLineSeparator.add(lineSeparatorLF);
		bgLineSeparator.add(lineSeparatorCR);
		// Preselects the radio item matching the platform separator; anything other than a bare LF
		// or CR, such as CRLF, selects the CRLF item.
		br = System.getProperty("line.separator");
		if (br.equals("\n")) {
			lineSeparatorLF.setSelected(true);
		} else if (br.equals("\r"))	{
			lineSeparatorCR.setSelected(true);
		} else {
			lineSeparatorCRLF.setSelected(true);
		}
		ButtonGroup bgCode = new ButtonGroup();
		bgCode.add(charCodePre);
		bgCode.add(charCodeSJIS);
		bgCode.add(charCodeJIS);
		bgCode.add(charCodeEUC);
		bgCode.add(charCodeUTF8);
		bgCode.add(charCodeUTF16);
		bgCode.add(charCodeDefault);
		// メニュー登録
		file.add(newFile);
		file.add(open);
		file.addSeparator();
		file.add(save);
		file.add(saveAs);
		file.addSeparator();
		file.add(print);
		file.addSeparator();
		file.add(exit);
		edit.add(cut);
		edit.add(copy);
		edit.add(paste);
		edit.addSeparator();
		edit.add(replace);
		edit.addSeparator();
		edit.add(selectall);
		setting.add(linewrap);
		setting.addSeparator();
		setting.add(textSize);
		setting.add(textFont);
		setting.addSeparator();
		setting.add(colorText);
		setting.add(colorBack);
		setting.addSeparator();
		lineSeparator.add(lineSeparatorCRLF);
		lineSeparator.add(lineSeparatorLF);
		lineSeparator.add(lineSeparatorCR);
		setting.add(lineSeparator);
		charCode.add(charCodePre);
		charCode.addSeparator();
		charCode.add(charCodeSJIS);
		charCode.add(charCodeJIS);
		charCode.add(charCodeEUC);
		charCode.add(charCodeUTF8);
		charCode.add(charCodeUTF16);
		charCode.add(charCodeDefault);
		setting.add(charCode);
		help.add(version);
		this.setJMenuBar(mainMenu);
		mainMenu.add(file);
		mainMenu.add(edit);
		mainMenu.add(setting);
		mainMenu.add(help);
		// ポップアップメニュー登録
		popupMenu.add(popupCut);
		popupMenu.add(popupCopy);
		popupMenu.add(popupPaste);
		popupMenu.addSeparator();
		popupMenu.add(popupSelectall);
		// An AWT popup has to be added to the component it is later shown over.
		area.add(popupMenu);
		// ニーモニック登録
		file.setMnemonic(KeyEvent.VK_F);
		newFile.setMnemonic(KeyEvent.VK_N);
		open.setMnemonic(KeyEvent.VK_O);
		save.setMnemonic(KeyEvent.VK_S);
		saveAs.setMnemonic(KeyEvent.VK_R);
		print.setMnemonic(KeyEvent.VK_P);
		exit.setMnemonic(KeyEvent.VK_X);
		edit.setMnemonic(KeyEvent.VK_E);
		cut.setMnemonic(KeyEvent.VK_X);
		copy.setMnemonic(KeyEvent.VK_C);
		paste.setMnemonic(KeyEvent.VK_V);
		replace.setMnemonic(KeyEvent.VK_L);
		selectall.setMnemonic(KeyEvent.VK_A);
		setting.setMnemonic(KeyEvent.VK_S);
		linewrap.setMnemonic(KeyEvent.VK_W);
		textSize.setMnemonic(KeyEvent.VK_Z);
		textFont.setMnemonic(KeyEvent.VK_F);
		colorText.setMnemonic(KeyEvent.VK_T);
		colorBack.setMnemonic(KeyEvent.VK_B);
		help.setMnemonic(KeyEvent.VK_H);
		version.setMnemonic(KeyEvent.VK_V);
		// アクセラレータ登録
		newFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
		open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		saveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
		print.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
		cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		replace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));
		selectall.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		linewrap.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
		textSize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
		textFont.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
		colorText.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK));
		colorBack.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK));
		// リスナー登録
		newFile.addActionListener(this);
		open.addActionListener(this);
		save.addActionListener(this);
		saveAs.addActionListener(this);
		print.addActionListener(this);
		exit.addActionListener(this);
		cut.addActionListener(this);
		copy.addActionListener(this);
		paste.addActionListener(this);
		replace.addActionListener(this);
		selectall.addActionListener(this);
		linewrap.addActionListener(this);
		textSize.addActionListener(this);
		textFont.addActionListener(this);
		colorText.addActionListener(this);
		colorBack.addActionListener(this);
		lineSeparatorCRLF.addActionListener(this);
		lineSeparatorLF.addActionListener(this);
		lineSeparatorCR.addActionListener(this);
		charCodePre.addActionListener(this);
		charCodeSJIS.addActionListener(this);
		charCodeJIS.addActionListener(this);
		charCodeEUC.addActionListener(this);
		charCodeUTF8.addActionListener(this);
		charCodeUTF16.addActionListener(this);
		charCodeDefault.addActionListener(this);
		version.addActionListener(this);
		popupCut.addActionListener(this);
		popupCopy.addActionListener(this);
		popupPaste.addActionListener(this);
		popupSelectall.addActionListener(this);
		// Any insert or removal in the document marks the text as changed through
		// enableSaveMenu(true).
		area.getDocument().addDocumentListener(this);
		area.addMouseListener(this);
		area.addKeyListener(this);
		area.addFocusListener(this);
		this.addWindowListener(this);
		// 各種項目を初期化
		formatState();
		enablePasteMenu();
		linewrap.setSelected(false);
		// フォントリストの取得
		GraphicsEnvironment localEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// Collects the face name of every installed font for the font dialog, so one family can
		// appear once per style.
		Font[] fonts = localEnv.getAllFonts();
		fontList = new String[fonts.length];
		for (int f = 0; f < fonts.length; f++) {
			fontList[f] = fonts[f].getFontName();
		}
		// ドラッグ＆ドロップの登録
		DropTarget target = new DropTarget(area, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
		this.setDropTarget(target);
		// ファイルチューザー設定
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("テキストファイル(*.txt)", "txt"));
	}

	// アクションリスナ
	public void actionPerformed(ActionEvent event) {
		// Cut, copy, paste and select-all share their branches with the matching popup items.
		Object object = event.getSource();
		if (object == newFile) {
			actionNewFile();
		} else if (object == open) {
			actionOpen();
		} else if (object == save) {
			actionSave();
		} else if (object == saveAs) {
			actionSaveAs();
		} else if (object == print) {
			actionPrint();
		} else if (object == exit) {
			actionExit();
		} else if (object == cut || object == popupCut) {
			// Cut and copy change both the selection and the clipboard, so both menu states are
			// refreshed.
			textComponent.cut();
			enableCutCopyMenu();
			enablePasteMenu();
		} else if (object == copy || object == popupCopy) {
			textComponent.copy();
			enableCutCopyMenu();
			enablePasteMenu();
		} else if (object == paste || object == popupPaste) {
			// Paste leaves the clipboard as it was, so only cut and copy availability is
			// refreshed.
			textComponent.paste();
			enableCutCopyMenu();
		} else if (object == replace) {
			actionReplace();
		} else if (object == selectall || object == popupSelectall) {
			textComponent.selectAll();
			enableCutCopyMenu();
		} else if (object == linewrap) {
			actionLinewrap();
		} else if (object == textSize) {
			actionTextSize();
		} else if (object == textFont) {
			actionTextFont();
		} else if (object == colorText) {
			actionColorText();
		} else if (object == colorBack) {
			actionColorBack();
		} else if (object == lineSeparatorCRLF) {
			// Separator and charset items only set fields; nothing is rewritten until the next
			// save.
			br = "\r\n";
		} else if (object == lineSeparatorLF) {
			br = "\n";
		} else if (object == lineSeparatorCR) {
			br = "\r";
		} else if (object == charCodePre) {
			// Restores the detected charset; checkCode enables this item only when it sets
			// codePre.
			code = codePre;
		} else if (object == charCodeSJIS) {
			code = "SHIFT_JIS";
		} else if (object == charCodeJIS) {
			code = "ISO-2022-JP";
		} else if (object == charCodeEUC) {
			code = "EUC-JP";
		} else if (object == charCodeUTF8) {
			// UTF8 and UTF16 are Java aliases for UTF-8 and UTF-16; Java's UTF-16 encoder writes a
			// big-endian byte-order mark.
			code = "UTF8";
		} else if (object == charCodeUTF16) {
			code = "UTF16";
		} else if (object == charCodeDefault) {
			// Null makes saveData use the platform default charset.
			code = null;
		} else if (object == version) {
			JOptionPane.showMessageDialog(this, "TakanaText version 1.4\n\nExampleWorks\nhttp://www.exampleworks.example/", "Version", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	// ドキュメントリスナ
	public void insertUpdate(DocumentEvent event) {
		// Marks the text as changed; with no file the save item stays disabled regardless.
		enableSaveMenu(true);
	}
	public void removeUpdate(DocumentEvent event) {
		enableSaveMenu(true);
	}
	public void changedUpdate(DocumentEvent event) {
	}

	// マウスリスナ
	public void mouseClicked(MouseEvent event) {
	}
	public void mouseEntered(MouseEvent event) {
	}
	public void mouseExited(MouseEvent event) {
	}
	public void mousePressed(MouseEvent event) {
		// The popup trigger is tested on both press and release because platforms differ in which
		// event carries it.
		if (event.isPopupTrigger()) {
			popupMenu.show(area, event.getX(), event.getY());
		}
	}
	public void mouseReleased(MouseEvent event) {
		// A left-button release can end a drag selection, so cut and copy availability is
		// refreshed.
		if ((event.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
			enableCutCopyMenu();
		}
		if (event.isPopupTrigger()) {
			popupMenu.show(area, event.getX(), event.getY());
		}
	}

	// キーリスナ
	public void keyReleased(KeyEvent event) {
		// Any key release may have changed the selection, for example shift with an arrow key, so
		// cut and copy follow it.
		enableCutCopyMenu();
	}
	public void keyPressed(KeyEvent event) {
	}
	public void keyTyped(KeyEvent event) {
	}

	// フォーカスリスナ
	public void focusGained(FocusEvent event) {
		// Another application may have changed the clipboard while focus was elsewhere.
		enablePasteMenu();
	}
	public void focusLost(FocusEvent event) {
	}

	// ウィンドウリスナ
	public void windowClosing(WindowEvent event) {
		// Closing the window behaves exactly like the exit menu, including the unsaved-changes
		// prompt.
		actionExit();
	}
	public void windowActivated(WindowEvent event) {
	}
	public void windowClosed(WindowEvent event) {
	}
	public void windowDeactivated(WindowEvent event) {
	}
	public void windowDeiconified(WindowEvent event) {
	}
	public void windowIconified(WindowEvent event) {
	}
	public void windowOpened(WindowEvent event) {
	}

	// 新規ファイル
	private void actionNewFile() {
		// Clears the text only when the user saved, declined to save, or nothing needed saving.
		if (saveUpdatedDataAndContinue()) {
			formatState();
		}
	}

	// 開く
	private void actionOpen() {
		if (saveUpdatedDataAndContinue()) {
			// getPath sets saveFile and the title only when the dialog is approved.
			if (getPath(JFileChooser.OPEN_DIALOG)) {
				loadData();
			}
		}
	}

	// 開くD＆D
	private void actionOpenByDrop(File dropFile) {
		if (saveUpdatedDataAndContinue()) {
			// Sets the file and title directly, since no chooser is involved.
			saveFile = dropFile;
			setTitle(saveFile.getName() + title);
			loadData();
		}
	}

	// 上書き保存
	private void actionSave() {
		// Without a file there is nothing to overwrite, so the user picks a path first.
		if (saveFile == null) {
			actionSaveAs();
		} else {
			saveData();
		}
	}

	// 名前をつけて保存
	private void actionSaveAs() {
		// saveFile and the title change as soon as the dialog is approved, before saveData tries
		// to write.
		if (getPath(JFileChooser.SAVE_DIALOG)) {
			saveData();
		}
	}

	// 印刷
	private void actionPrint() {
		String header;
		if (saveFile != null) {
			header = saveFile.getName();
		} else {
			header = "無題";
		}
		String strData = area.getText();
		// Empty text gets a message instead of a print job. A PrintException from printString is
		// reported as a failure.
		if (!strData.equals("")) {
			try {
				printWork.printString(strData, header);
			} catch(PrintException e) {
				JOptionPane.showMessageDialog(this, "印刷に失敗しました。", "エラー", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(this, "印刷内容がありません。", "警告", JOptionPane.ERROR_MESSAGE);
		}
	}

	// 終了
	private void actionExit() {
		if (saveUpdatedDataAndContinue()) {
			// Exits the JVM only once unsaved text has been saved or deliberately discarded.
			System.exit(0);
		}
	}

	// 置換
	private void actionReplace() {
		replaceDialog.setVisible(true);
		replaceDialog.setLocationRelativeTo(null);
	}

	// 折り返し
	private void actionLinewrap() {
		// The checkbox has already toggled when the action fires, so its state is copied straight
		// to the area.
		area.setLineWrap(linewrap.getState());
	}

	// 文字サイズ
	private void actionTextSize() {
		// The current size is passed as the initial choice, for example "12" after startup; null
		// means the dialog was cancelled.
		Object ret = JOptionPane.showInputDialog(this, "文字サイズを選択してください", "文字サイズ選択", JOptionPane.INFORMATION_MESSAGE, null, sizeList, String.valueOf(area.getFont().getSize()));
		if (ret != null) {
			// deriveFont(float) keeps family and style, so choosing "14" only changes the size to
			// 14.0 points.
			area.setFont(area.getFont().deriveFont(Float.parseFloat((String)ret)));
		}
	}

	// フォント
	private void actionTextFont() {
		Object ret = JOptionPane.showInputDialog(this, "フォントを選択してください", "フォント選択", JOptionPane.INFORMATION_MESSAGE, null, fontList, area.getFont().getFontName());
		if (ret != null) {
			Font tmpFont = area.getFont();
			// Builds a font of the chosen face that keeps the current style and integer size.
			area.setFont(new Font((String)ret, tmpFont.getStyle(), tmpFont.getSize()));
		}
	}

	// 文字色
	private void actionColorText() {
		// A null result means the chooser was cancelled, and the colour stays as it is.
		Color cc = JColorChooser.showDialog(null, "文字色を選択", area.getForeground());
		if (cc != null) {
			area.setForeground(cc);
		}
	}

	// 背景色
	private void actionColorBack() {
		Color cc = JColorChooser.showDialog(null, "背景色を選択", area.getBackground());
		if (cc != null) {
			area.setBackground(cc);
		}
	}

	// 保存メニュー有効＆無効化
	public void enableSaveMenu(boolean flag) {
		// The save item's enabled state is the dirty flag. It is forced off when there is no file,
		// so untitled text is judged dirty by being non-empty instead.
		if (saveFile == null) {
			save.setEnabled(false);
		} else {
			save.setEnabled(flag);
		}
	}

	// カット・コピーメニュー有効＆無効化
	public void enableCutCopyMenu() {
		String selected = textComponent.getSelectedText();
		// A null or empty selection disables cut and copy in both the menu bar and the popup.
		boolean flag = selected != null && selected.length() > 0;
		cut.setEnabled(flag);
		copy.setEnabled(flag);
		popupCut.setEnabled(flag);
		popupCopy.setEnabled(flag);
	}

	// ペーストメニュー有効＆無効化
	private void enablePasteMenu() {
		// Paste is offered only when the system clipboard holds data that can be read as a string.
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = cb.getContents(this);
		paste.setEnabled(t.isDataFlavorSupported(DataFlavor.stringFlavor));
		popupPaste.setEnabled(t.isDataFlavorSupported(DataFlavor.stringFlavor));
	}

	// 画面初期化
	private void formatState() {
		// setText fires removeUpdate, which can re-enable save, so the save item is disabled only
		// after the text is cleared.
		this.setTitle("無題" + title);
		area.setText("");
		saveFile = null;
		enableSaveMenu(false);
		enableCutCopyMenu();
		formatCode();
	}

	// 内容変更チェック
	private boolean saveUpdatedDataAndContinue() {
		// Returns true when the caller may discard the current text. Untitled empty text, or a
		// file whose save item is disabled because nothing changed, needs no prompt.
		if (saveFile == null) {
			if (area.getText().equals("")) {	// ファイル未選択＆テキスト空
				return true;
			}
		} else {
			if (!save.isEnabled()) {			// 変更なし
				return true;
			}
		}
		// Yes saves and then continues, No continues without saving, and Cancel or closing the
		// dialog stops the caller.
		int ret = JOptionPane.showConfirmDialog(this,
				"内容が変更されています。\n保存しますか？", "確認", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (ret == JOptionPane.YES_OPTION) {	// 保存
			actionSave();
			// If save-as was cancelled, saveFile is still null; if the write failed, saveData left
			// save enabled. Either case stops the caller.
			if (saveFile == null || save.isEnabled()) {	// キャンセル・失敗した場合
				return false;
			}
		} else if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION) {	// キャンセル・閉じた場合
			return false;
		}
		return true;
	}

	// パス取得
	private boolean getPath(int mode) {
		// Preselects the current file so the dialog opens in its folder with its name filled in.
		if (saveFile != null) {
			chooser.setSelectedFile(saveFile);
		}
		int ret = JFileChooser.APPROVE_OPTION;
		if (mode == JFileChooser.SAVE_DIALOG) {
			ret = chooser.showSaveDialog(this);
		} else if (mode == JFileChooser.OPEN_DIALOG) {
			ret = chooser.showOpenDialog(this);
		}
		if (ret == JFileChooser.APPROVE_OPTION) {
			// Replaces the current file as soon as a path is chosen, for both open and save.
			saveFile = chooser.getSelectedFile();
			this.setTitle(saveFile.getName() + title);
			return true;
		}
		return false;
	}

	// ファイルへ保存
	private void saveData() {
		try {
			String line = area.getText();
			// Text in the area ends lines with \n, so "a\nb" with CRLF selected is written as
			// "a\r\nb".
			line = line.replaceAll("\n", br);	// 改行コードを置換
			PrintWriter pw;
			// A null code writes with the platform default charset. A name Java does not know
			// throws UnsupportedEncodingException, an IOException caught below.
			if (code == null) {
				pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(saveFile)));
			} else {
				pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(saveFile), code));
			}
			pw.print(line);
			pw.close();
			// PrintWriter swallows IO errors, so checkError after close is how a failed write
			// shows up here.
			if (pw.checkError()) {				// 書き込みエラー
				throw new IOException();
			}
			enableSaveMenu(false);
			// Re-detects the charset from the written bytes so the same-as-original item reflects
			// the saved file. If nothing is detected, formatCode resets to system default.
			checkCode(saveFile);
		} catch (IOException e) {
			enableSaveMenu(true);				// 未保存のまま
			JOptionPane.showMessageDialog(this, "ファイル書き込みに失敗しました。", "エラー", JOptionPane.ERROR_MESSAGE);
		}
	}

	// ファイルから読み込み
	private void loadData() {
		try {
			// Detection sets code to the found charset, or resets it to null, before the reader is
			// built.
			checkCode(saveFile);
			BufferedReader br;
			// With no detected charset, Java's JISAutoDetect decoder guesses among Japanese
			// encodings.
			if (code == null) {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(saveFile), "JISAutoDetect"));
			} else {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(saveFile), code));
			}
			// Clearing and appending fire document events that enable save; this is undone after
			// reading.
			area.setText("");
			String line;
			while ((line = br.readLine()) != null) {
				// readLine strips CR, LF or CRLF, so each line end becomes \n, and the last line
				// gains one even if the file had none.
				area.append(line + "\n");
			}
			br.close();
			textComponent.setCaretPosition(0);
			// Freshly loaded text counts as unchanged.
			enableSaveMenu(false);
			enableCutCopyMenu();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "ファイル読み込みに失敗しました。", "エラー", JOptionPane.ERROR_MESSAGE);
		}
	}

	// 文字コード判別
	private void checkCode(File file) {
		if (file == null) {
			formatCode();
			return;
		}
		try {
			// Feeds the file to UniversalDetector in 4096-byte blocks until the file ends or the
			// detector has decided.
			UniversalDetector detector = new UniversalDetector(null);
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int nread;
			while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}
			detector.dataEnd();
			String encoding = detector.getDetectedCharset();
			// With no verdict, the code falls back to the system default.
			if (encoding == null) {
				formatCode();
			} else {
				// A detected charset becomes both the reference and the current save charset, and
				// the same-as-original item shows and selects it.
				codePre = encoding;
				code = encoding;
				charCodePre.setText("元と同じ(" + encoding + ")");
				charCodePre.setEnabled(true);
				charCodePre.setSelected(true);
			}
			detector.reset();
			fis.close();
		} catch (FileNotFoundException fnfe) {
			// A missing or unreadable file also falls back to the system default.
			formatCode();
		} catch (IOException ioe) {
			formatCode();
		}
	}

	// 文字コード初期化
	private void formatCode() {
		// Clears both charsets, disables the same-as-original item and selects system default. The
		// next load then uses JISAutoDetect, and the next save uses the platform charset.
		codePre = null;
		code = null;
		charCodePre.setText("元と同じ");
		charCodePre.setEnabled(false);
		charCodeDefault.setSelected(true);
	}

	// ドラッグリスナ
	public void dragEnter(DropTargetDragEvent dtde) {
		// Accepts whatever action the drag proposes; drop decides whether the data is usable.
		dtde.acceptDrag(dtde.getDropAction());
	}
	public void dragOver(DropTargetDragEvent dtde) {
	}
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
	public void dragExit(DropTargetEvent dtde) {
	}
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable trans = dtde.getTransferable();
			// Only a list of files is accepted; text and other flavours are rejected.
			if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(dtde.getDropAction());
				@SuppressWarnings("unchecked")
				List<File> list = (List<File>) trans.getTransferData(DataFlavor.javaFileListFlavor);
				// Exactly one dropped entry is opened; a directory or several entries get a
				// message.
				if (list.size() == 1) {
					File dropFile = list.get(0);
					if (dropFile.isFile()) {
						// The unsaved-changes prompt can still stop the open; the drop is reported
						// as successful either way.
						actionOpenByDrop(dropFile);
						dtde.getDropTargetContext().dropComplete(true);
					} else {
						JOptionPane.showMessageDialog(this, "フォルダが選択されています。", "エラー", JOptionPane.ERROR_MESSAGE);
						dtde.getDropTargetContext().dropComplete(false);
					}
				} else {
					JOptionPane.showMessageDialog(this, "複数のファイルが選択されています。", "エラー", JOptionPane.ERROR_MESSAGE);
					dtde.getDropTargetContext().dropComplete(true);
				}
			} else {
				JOptionPane.showMessageDialog(this, "サポート外のデータ形式です。", "エラー", JOptionPane.ERROR_MESSAGE);
				dtde.rejectDrop();
			}
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(this, "このデータは使用できません。", "エラー", JOptionPane.ERROR_MESSAGE);
			dtde.rejectDrop();
		} catch (UnsupportedFlavorException ufe) {
			JOptionPane.showMessageDialog(this, "サポート外のデータ形式です。", "エラー", JOptionPane.ERROR_MESSAGE);
			dtde.rejectDrop();
		}
	}
}
