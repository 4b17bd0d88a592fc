/*
 * SAX handler that builds RankingItem rows from a ranking feed. Each item element starts a row;
 * text inside title is appended to the row's name, and text inside description is appended to its
 * score and also sets the row's rank. The index, totalResults and startIndex texts are kept for
 * RankingActivity. The first rank is computed when itemsPerPage opens, so startIndex has to appear
 * before it in the document.
 */
package cn.solrelin.game.plumber2;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssKeywordParser extends DefaultHandler {
	private RankingItem item; // item currently being parsed
    private ArrayList<RankingItem> items;
    /**
     * Name of the element that is open; it is reset to "" at each end tag, so whitespace between
     * elements matches no branch in characters.
     */
    private String sCurTag;
    private String selfRanking;
    /**
     * Rank given to the current item; it goes up by one as each item element closes.
     */
    private int iRanking;
    private int iCurPage;
    private String sTotalResult;

    public ArrayList<RankingItem> getData() {
           return items;
    }
    
    public String getSelfRanking(){
    	return selfRanking;
    }
    
    public int getCurPage() {
    	return iCurPage;
    }
    
    public String getTotalResult() {
    	return sTotalResult;
    }

    @Override
    public void startDocument() throws SAXException {
    	items = new ArrayList<RankingItem>();
    	sCurTag = "";
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
    		String qName, Attributes atts) throws SAXException {
    	if (localName.equals("item")) {
    		item = new RankingItem();
    	} else if (localName.equals("itemsPerPage")) {
    		// startIndex holds the page number here: with startIndex 3 the first row gets rank
    		// 201.
    		iRanking = (iCurPage - 1) * RankingActivity.PAGE_DISPLAY + 1;
    	}
    	sCurTag = localName;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    	sCurTag = "";
		if (localName.equals("item")) {
			items.add(item);
			item = null;
			iRanking++;
		}
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    	// title and description text is expected only inside an item, since it writes to item.
    	if (sCurTag.equals("title")) {
    		String s = new String(ch, start, length);
    		item.setName(item.getName() + s);
    	} else if (sCurTag.equals("description")) {
    		// The score is appended too; the other values keep only the last chunk if the text is
    		// split.
    		String s = new String(ch, start, length);
    		item.setScore(item.getScore() + s);
    		item.setRanking(iRanking + "");
    	} else if (sCurTag.equals("index")) {
    		selfRanking = new String(ch, start, length);
    	} else if (sCurTag.equals("totalResults")) {
    		sTotalResult = new String(ch, start, length);
    	} else if (sCurTag.equals("startIndex")) {
    		// startIndex becomes the page that RankingActivity shows and uses for the next rank
    		// offset.
    		iCurPage = Integer.parseInt(new String(ch, start, length));
    	}
    }

}
