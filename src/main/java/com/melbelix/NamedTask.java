/*
 * Task module with a fixed name; getNotice asks the subclass for its result and records that
 * notice's flag as completion.
 */
package com.melbelix;

public abstract class NamedTask extends ViewModule
{
	private boolean completed;
	private String name;

	public NamedTask(String name)
	{
		this.name = name;
	}

	@Override
	public final String getName()
	{
		return this.name;
	}

	@Override
	public final Notice getNotice()
	{
		Notice notice = createResult();
		this.completed = notice.flag;
		return notice;
	}

	protected abstract Notice createResult();
}
