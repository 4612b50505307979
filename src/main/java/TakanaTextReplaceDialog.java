/*
 * A modeless find-and-replace dialog working on the owner frame's text component. Find searches
 * forward from the end of the current selection and wraps to the top, selecting the match. Replace
 * swaps the selection only when it equals the search text, then finds the next match. Replace all
 * starts at the top and repeats replace without wrapping until a search fails, then reports how
 * many replacements were made.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TakanaTextReplaceDialog extends JDialog implements ActionListener, DocumentListener{
	private static final long serialVersionUID = 0;
	TakanaText parent;
	JTextField before = new JTextField(20);
	JTextField after = new JTextField(20);
	JButton search = new JButton("次を検索(F)");
	JButton replace = new JButton("置換して次に(R)");
	JButton all = new JButton("すべて置換(A)");
	JButton cancel = new JButton("キャンセル");
	/**
	 * Replacements made by the current replace-all run; only counted when allReplaceFlag is true.
	 */
	int count = 0;

	public TakanaTextReplaceDialog(Frame owner){
		super(owner, "検索・置換", false);
		// The owner must be a TakanaText, otherwise this cast throws.
		parent = (TakanaText)owner;
		setSize(480, 130);
		JPanel textPanel = new JPanel();
		textPanel.add(new JLabel("検索する文字列：　"));
		textPanel.add(before);
		textPanel.add(new JLabel("置換後の文字列：　"));
		textPanel.add(after);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(search);
		buttonPanel.add(replace);
		buttonPanel.add(all);
		buttonPanel.add(cancel);
		search.setMnemonic(KeyEvent.VK_F);
		replace.setMnemonic(KeyEvent.VK_R);
		all.setMnemonic(KeyEvent.VK_A);
		Container cp = getContentPane();
		cp.add(textPanel, BorderLayout.CENTER);
		cp.add(buttonPanel, BorderLayout.SOUTH);
		before.getDocument().addDocumentListener(this);
		search.addActionListener(this);
		replace.addActionListener(this);
		all.addActionListener(this);
		cancel.addActionListener(this);
		enableButtons();
	}

	public void actionPerformed(ActionEvent e){
		if(e.getSource() == search) actionSearch(false);
		else if(e.getSource() == replace) actionReplace(false);
		else if(e.getSource() == all) actionAll();
		else if(e.getSource() == cancel) setVisible(false);
	}

	private boolean actionSearch(boolean allReplaceFlag){
		String nowText = parent.textComponent.getText();
		String searchText = before.getText();
		int startPoint = parent.textComponent.getSelectionEnd();
		// Starting at the selection end skips the match already selected, so repeated Find steps
		// through the text.
		int start = nowText.indexOf(searchText, startPoint);
		// Wrapping is off during replace-all; otherwise the loop would restart at the top forever.
		if(!allReplaceFlag && start == -1)
			start = nowText.indexOf(searchText);
		if(start != -1){
			parent.textComponent.setCaretPosition(start);
			parent.textComponent.moveCaretPosition(start + searchText.length());
			parent.enableCutCopyMenu();
			return true;
		} else {
			if(!allReplaceFlag) JOptionPane.showMessageDialog(this, "\"" + searchText + "\"が見つかりません", "TextEdit", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
	}

	private boolean actionReplace(boolean allReplaceFlag){
		String selected = parent.textComponent.getSelectedText();
		// Replaces only a selection that is an exact match, so the first click, with nothing
		// selected, just finds.
		if(selected != null && selected.equals(before.getText())){
			parent.textComponent.replaceSelection(after.getText());
			parent.enableSaveMenu(true);
			if(allReplaceFlag) count++;
		}
		return actionSearch(allReplaceFlag);
	}

	private void actionAll(){
		parent.textComponent.setCaretPosition(0);
		count = 0;
		while(actionReplace(true));
		parent.textComponent.setCaretPosition(0);
		if(count > 0) JOptionPane.showMessageDialog(this, count + "個置換しました", "TextEdit", JOptionPane.INFORMATION_MESSAGE);
		else JOptionPane.showMessageDialog(this, "\"" + before.getText() + "\"が見つかりません", "TextEdit", JOptionPane.INFORMATION_MESSAGE);
	}

	public void insertUpdate(DocumentEvent e){
		enableButtons();
	}

	public void removeUpdate(DocumentEvent e){
		enableButtons();
	}

	public void changedUpdate(DocumentEvent e){

	}

	private void enableButtons(){
		// An empty search string would match at every position, so all actions stay disabled until
		// text is typed.
		if(before.getText().equals("")){
			search.setEnabled(false);
			replace.setEnabled(false);
			all.setEnabled(false);
		} else {
			search.setEnabled(true);
			replace.setEnabled(true);
			all.setEnabled(true);
		}
	}
}
