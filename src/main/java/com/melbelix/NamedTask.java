/*
 * Base task with a fixed name. getNotice builds its notice through the subclass's createResult and
 * records that notice's flag as completed.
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
		Notice not = createResult();
		this.completed = not.flag;
		return not;
	}

	protected abstract Notice createResult();
}
