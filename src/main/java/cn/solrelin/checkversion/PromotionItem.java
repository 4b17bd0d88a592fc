/*
 * Holds one promotion as plain fields behind getters and setters: a title, a link, an HTML
 * description, and a width and a height. The three strings start empty rather than null, so
 * reading one before it is set gives empty text, and both sizes start at zero.
 */
package cn.solrelin.checkversion;

/**
 * One promotion of the update service: its page (description, HTML), link and size in dp.
 */
public class PromotionItem
{
	private String 	title		= "";
	private String 	link		= "";
	private String 	description	= "";
	private int 	width;
	private int 	height;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
}
