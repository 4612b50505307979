/*
 * Prints plain text as a paginated document with a centered header holding a file name and a
 * centered "page i/n" footer. printString splits the text into lines, shows the platform print
 * dialog and hands this object to the chosen service, which then calls print once per page index.
 * On the first call, checkPageAttribute runs the same wrap-and-overflow walk as print to record
 * where each page starts, and setHeaderFooterPos centers the labels. print then draws each page
 * from those recorded start points, character by character.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class TakanaTextPrint implements Printable{
	final static int TAB_SPACE = 4;
	/**
	 * Input text split into lines without their '\n' characters; starts empty so paging an unset
	 * document yields a single blank page.
	 */
	String[] stringData = {};
	String fileName = "";
	/**
	 * Total page count, set by checkPageAttribute and used both to stop printing and in the
	 * footer.
	 */
	int page;

	/**
	 * Per page, the index of the line it starts on and, in charStart, the character offset inside
	 * that line (non-zero when a wrapped line spills over a page break).
	 */
	int[] lineStart;
	int[] charStart;
	int headerXPos;
	int footerXPos;

	/**
	 * True once pagination for the current job is computed; reset when the print system asks past
	 * the last page, so the next job recomputes it.
	 */
	boolean pageCheck = false;

	public void printString(String text, String file) throws PrintException{
		setStringData(text);
		fileName = file;
		// The PRINTABLE flavor makes the document wrap this object, so the service renders it by
		// calling back print().
		DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		DocAttributeSet das = new HashDocAttributeSet();
		Doc doc = new SimpleDoc(this, flavor, das);
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		PrintService defaultService
			= PrintServiceLookup.lookupDefaultPrintService();
		PrintService[] printServices
			= PrintServiceLookup.lookupPrintServices(flavor, pras);
		// Returns null when the user cancels the dialog, in which case nothing is printed.
		PrintService service
			= ServiceUI.printDialog(null, 200, 200,
					printServices, defaultService, flavor, pras);
		if(service != null){
			DocPrintJob job = service.createPrintJob();
			job.print(doc, pras);
		}
	}

	private void setStringData(String text){
		ArrayList<String> strArray = new ArrayList<String>();
		int start = 0;
		// Splits on '\n' only, e.g. "a\n\nb" gives "a", "", "b"; a trailing newline adds no empty
		// last line.
		for(int s = 0; s < text.length(); s++){
			if(text.charAt(s) == '\n'){
				strArray.add(text.substring(start, s));
				start = s + 1;
			}
		}
		if(start < text.length()) strArray.add(text.substring(start));
		stringData = new String[strArray.size()];
		strArray.toArray(stringData);
	}

	public int print(Graphics g, PageFormat fmt, int index) throws PrinterException{
		int l;
		int c;
		int cw;
		int px;
		int py;
		int s;
		g.setFont(new Font(null, Font.PLAIN, 9));
		FontMetrics metrics = g.getFontMetrics();
		// Pagination needs real font metrics and the page format, which are only available here.
		if(!pageCheck){
			checkPageAttribute(metrics, fmt);
			setHeaderFooterPos(metrics, fmt);
			pageCheck = true;
		}
		if(index >= page){
			pageCheck = false;
			return Printable.NO_SUCH_PAGE;
		}
		int x = (int)fmt.getImageableX();
		int y = (int)fmt.getImageableY();
		g.translate(x, y);
		g.drawString(fileName, headerXPos, metrics.getAscent());
		px = 0;
		py = metrics.getHeight() + metrics.getAscent();
		// Resumes at the recorded start, so repeated calls for the same index draw identical
		// output.
		for(l = lineStart[index]; l < stringData.length; l++){
			if(l != lineStart[index]) s = 0; else s = charStart[index];
			for(c = s; c < stringData[l].length(); c++){
				if(stringData[l].charAt(c) != '\t') cw = metrics.charWidth(stringData[l].charAt(c));
				else cw = TAB_SPACE * metrics.charWidth(' ');
				// Wraps before a character that would cross the right edge; if that wrap overflows
				// the page, the character is left for the next page, matching the charStart
				// recorded for it.
				if(px + cw > fmt.getImageableWidth()){
					px = 0;
					py += metrics.getHeight();
					// One line height is kept free at the bottom for the footer.
					if(py > fmt.getImageableHeight() - metrics.getHeight()){
						printFooter(g, fmt, metrics, index);
						return Printable.PAGE_EXISTS;
					}
				}
				g.drawString(String.valueOf(stringData[l].charAt(c)), px, py);
				px += cw;
			}
			px = 0;
			py += metrics.getHeight();
			if(py > fmt.getImageableHeight() - metrics.getHeight()){
				printFooter(g, fmt, metrics, index);
				return Printable.PAGE_EXISTS;
			}
		}
		printFooter(g, fmt, metrics, index);
		return Printable.PAGE_EXISTS;
	}

	private void printFooter(Graphics g, PageFormat fmt, FontMetrics metrics, int index){
			g.drawString("page " + (index + 1) + "/" + page, footerXPos, (int)(fmt.getImageableHeight() - metrics.getDescent()));
	}

	private void setHeaderFooterPos(FontMetrics metrics, PageFormat fmt){
		int hw = 0;
		for(int h = 0; h < fileName.length(); h++) hw += metrics.charWidth(fileName.charAt(h));
		// Centers by halving the leftover width, e.g. width 468 and text width 100 give x 184.
		headerXPos = (int)((fmt.getImageableWidth() - hw) / 2.0);
		// Measures the footer with the page count in both slots.
		String fs = "page " + page + "/" + page;
		int fw = 0;
		for(int f = 0; f < fs.length(); f++) fw += metrics.charWidth(fs.charAt(f));
		footerXPos = (int)((fmt.getImageableWidth() - fw) / 2.0);
	}

	/**
	 * Must mirror print's wrap and overflow rules exactly, otherwise the recorded page starts
	 * would not match what print draws.
	 */
	private void checkPageAttribute(FontMetrics metrics, PageFormat fmt){
		ArrayList<Integer> lineArray = new ArrayList<Integer>();
		ArrayList<Integer> charArray = new ArrayList<Integer>();
		int px = 0;
		int py = metrics.getHeight() + metrics.getAscent();
		int cw;
		lineArray.add(0);
		charArray.add(0);
		for(int l = 0; l < stringData.length; l++){
			for(int c = 0; c < stringData[l].length(); c++){
				if(stringData[l].charAt(c) != '\t') cw = metrics.charWidth(stringData[l].charAt(c));
				else cw = TAB_SPACE * metrics.charWidth(' ');
				if(px + cw > fmt.getImageableWidth()){
					px = 0;
					py += metrics.getHeight();
					if(py > fmt.getImageableHeight() - metrics.getHeight()){
						px = 0;
						py = metrics.getHeight() + metrics.getAscent();
						lineArray.add(l);
						charArray.add(c);
					}
				}
				px += cw;
			}
			px = 0;
			py += metrics.getHeight();
			if(py > fmt.getImageableHeight() - metrics.getHeight()){
				px = 0;
				py = metrics.getHeight() + metrics.getAscent();
				// No new page is opened after the last line, so filling the final page exactly
				// adds no blank page.
				if(l != stringData.length - 1){
					lineArray.add(l + 1);
					charArray.add(0);
				}
			}
		}
		page = lineArray.size();
		lineStart = new int[page];
		charStart = new int[page];
		for(int p = 0; p < page; p++){
			lineStart[p] = lineArray.get(p);
			charStart[p] = charArray.get(p);
		}
	}
}
