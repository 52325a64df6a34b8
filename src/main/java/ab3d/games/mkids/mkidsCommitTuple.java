/*
 * Parses a commit record whose time attribute and task and slot children are all required; a
 * missing one throws InvalidXMLException. Non-numeric text throws NumberFormatException instead. A
 * new record is not valid until setValid changes it.
 */
package ab3d.games.mkids;

import ab3d.util.InvalidXMLException;

import org.jdom.Element;

public class mkidsCommitTuple {

    private int taskID;
	private int slot;
	private long time;
	private boolean valid;

	public mkidsCommitTuple (Element tuple) throws InvalidXMLException{

		String strTemp;

		if ((strTemp = tuple.getAttributeValue("time"))!= null) {
			time = Long.parseLong(strTemp);
			if ((strTemp = tuple.getChildTextTrim("task"))!= null) {
				taskID = Integer.parseInt(strTemp);
				if ((strTemp = tuple.getChildTextTrim("slot"))!=null) {
					slot = Integer.parseInt(strTemp);

					valid = false;
				} else {
					throw new InvalidXMLException();
				}
			} else {
				throw new InvalidXMLException();
			}
		} else {
			throw new InvalidXMLException();
		}
	}
	public int getTaskID() {
		return taskID;
	}

	public int getSlot () {
		return slot;
	}

	public long getTime () {
		return time;
	}

	public boolean isValid () {
		return valid;
	}

	public void setValid (boolean v) {
		valid = v;
	}


}
