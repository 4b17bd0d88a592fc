/*
 * SAX handler that turns the reply into one UpdateItem and a list of PromotionItem. sCurTag
 * remembers the open element. bPromotion, set between promotion start and end tags, decides
 * whether text goes to promotion fields or update fields. Callers read the results through the
 * getters after parsing.
 */
package cn.solrelin.checkversion;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssKeywordParser extends DefaultHandler
{
	private String 		sCurTag;
	private boolean 	bPromotion;
	private UpdateItem updateItem;
	private PromotionItem promotionItem;
	private ArrayList<PromotionItem> arrPromotion;

	public UpdateItem getUpdateInfo()
	{
		return updateItem;
	}
	
	public ArrayList<PromotionItem> getArrPromotion()
	{
		return arrPromotion;
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		// Resets the tag and promotion state at the start of each document.
		sCurTag="";
		bPromotion=false;
	}
	
	@Override
	public void endDocument() throws SAXException
	{
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
		// The channel element creates updateItem, so it must come before any text this handler
		// stores.
		if(localName.equals("channel")) {
			updateItem=new UpdateItem();
		} else if(localName.equals("promotion")) {
			// Each promotion element replaces the list, so only the last promotion block's items
			// are kept.
			arrPromotion=new ArrayList<PromotionItem>();
			bPromotion=true;
		} else if(localName.equals("item")) {
			promotionItem=new PromotionItem();
		}
		sCurTag=localName;
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		if(localName.equals("promotion")) {
			bPromotion=false;
		} else if(localName.equals("item")) {
			// An item joins the list only when its end tag is reached.
			arrPromotion.add(promotionItem);
		}
		// Clearing the tag stops whitespace between elements from being appended to a field.
		sCurTag="";
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// Text can arrive in several chunks. String fields are appended chunk by chunk, while
		// numeric fields are parsed from each chunk on its own.
		if(bPromotion) {
			if (sCurTag.equals("display"))
			{
				// Even inside a promotion block, display is stored on updateItem.
				updateItem.setDisplay(Integer.parseInt(new String(ch, start, length)));
			} else if(sCurTag.equals("title")) {
				String s = new String(ch, start, length);
				promotionItem.setTitle(promotionItem.getTitle()+s);
			} else if(sCurTag.equals("link")) {
				String s = new String(ch, start, length);
				promotionItem.setLink(promotionItem.getLink()+s);
			} else if(sCurTag.equals("description")) {
				String s = new String(ch, start, length);
				promotionItem.setDescription(promotionItem.getDescription()+s);
			} else if(sCurTag.equals("width")) {
				promotionItem.setWidth(Integer.parseInt(new String(ch, start, length)));
			} else if(sCurTag.equals("height")) {
				promotionItem.setHeight(Integer.parseInt(new String(ch, start, length)));
			}
		} else {
			// Outside promotion blocks, text updates only updateItem.
			if(sCurTag.equals("link")) {
				String s = new String(ch, start, length);
				updateItem.setLink(updateItem.getLink()+s);
			} else if(sCurTag.equals("status")) {
				updateItem.setStatus(Integer.parseInt(new String(ch, start, length)));
			} else if(sCurTag.equals("description")) {
				String s = new String(ch, start, length);
				updateItem.setDescription(updateItem.getDescription()+s);
			} else if(sCurTag.equals("title")) {
				String s = new String(ch, start, length);
				updateItem.setTitle(updateItem.getTitle()+s);
			}
		}
	}
}
