/*
 * Records named string, integer or boolean values and compares them, one value at a time or a
 * whole set against another instance. addItem routes through checkAndAdd, and every isValueSame
 * routes through checkAndGet; both look names up with findItem.
 */
package au.com.norraren.airtouch4.tools;

import java.util.ArrayList;

/**
 * Class for Check Status
 */
public class InfoCheckTool
{
	/**
	 * Parallel lists sharing one index: entry i is named mName[i], tagged mType[i] (1 string, 2
	 * int, 3 boolean) and holds mValue[i].
	 */
	private ArrayList mName = new ArrayList();
	private ArrayList mValue = new ArrayList();
	private ArrayList mType = new ArrayList();
	
	/**
	 * Add String Content
	 * @param name Item Name
	 * @param value Value
	 */
	public void addItem(String name, String value)
	{
		checkAndAdd(name, 1, value);
	}

	/**
	 * Add Integer Content
	 * @param name Item Name
	 * @param value Value
	 */
	public void addItem(String name, int value)
	{
		checkAndAdd(name, 2, value);
	}

	/**
	 * Add Boolean Content
	 * @param name Item Name
	 * @param value value
	 */
	public void addItem(String name, boolean value)
	{
		checkAndAdd(name, 3, value);
	}

	/**
	 * True only when the name exists with the string tag and an equal value; a missing name,
	 * another tag or a null value gives false.
	 */
	public boolean isValueSame(String name, String value)
	{
		Object obj = checkAndGet(name, 1);
		if (obj == null) return false;
		
		if (value == null) return false;

		return (value.compareTo((String)obj) != 0) ? false : true;
	}

	public boolean isValueSame(String name, int value)
	{
		Object obj = checkAndGet(name, 2);
		if (obj == null) return false;
		
		if (value != ((Integer)obj).intValue()) return false;
		
		return true;
	}

	public boolean isValueSame(String name, boolean value)
	{
		Object obj = checkAndGet(name, 3);
		if (obj == null) return false;
		
		if (value != ((Boolean)obj).booleanValue()) return false;
		
		return true;
	}

	/**
	 * Checks each entry of this instance against o; names held only by o are ignored. With "a"=1
	 * here and "a"=1, "b"=true in o, the result is true, and an empty instance matches any
	 * non-null o.
	 */
	public boolean isValueSame(InfoCheckTool o)
	{
		if (o == null) return false;
		
		for (int i = 0; i < mName.size(); i++)
		{
			String name = (String) mName.get(i);
			switch(((Integer)mType.get(i)).intValue())
			{
			case 1:
				if (o.isValueSame(name, (String)mValue.get(i)) == false)
					return false;
				break;
			case 2:
				if (o.isValueSame(name, ((Integer)mValue.get(i)).intValue()) == false)
					return false;
				break;
			case 3:
				if (o.isValueSame(name, ((Boolean)mValue.get(i)).booleanValue()) == false)
					return false;
				break;
			default:
				break;
			}
		}
		return true;
	}
	
	private Object checkAndGet(String name, int type)
	{
		int pos = findItem(name);
		if (pos < 0) return null;
		
		if (((Integer)mType.get(pos)).intValue() != type)
			return null;
		
		return mValue.get(pos);
	}
	
	/**
	 * New names are appended to all three lists together so indexes stay aligned; for an existing
	 * name only the value is replaced.
	 */
	private void checkAndAdd(String name, int type, Object value)
	{
		int pos = findItem(name);
		if (pos < 0)
		{
			mType.add(type);
			mName.add(name);
			mValue.add(value);
		}
		else
			mValue.set(pos, value);
	}
	
	/**
	 * Linear search returning the first matching index, or -1.
	 */
	private int findItem(String name)
	{
		for (int i = 0; i < mName.size(); i++)
		{
			if (((String) mName.get(i)).compareTo(name) == 0)
				return i;
		}
		return -1;
	}
}
