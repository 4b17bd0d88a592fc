/*
 * Holds the version check's reply as plain fields behind getters and setters: a title, a
 * description and a link, plus two ints, status and display. The strings start as empty text
 * rather than null, so an unset field reads as "", and both ints start at zero until set.
 */
package cn.solrelin.checkversion;

/**
 * The update service's answer: the newest release, and how a promotion is displayed.
 */
public class UpdateItem
{
	private String 	title		= "";
	private String 	description	= "";
	private String 	link		= "";
	private int 	status;
	private int 	display;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLink()
	{
		return link;
	}

	public void setLink(String link)
	{
		this.link = link;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getDisplay()
	{
		return display;
	}

	public void setDisplay(int display)
	{
		this.display = display;
	}
}
