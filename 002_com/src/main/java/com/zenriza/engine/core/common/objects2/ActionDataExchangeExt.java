package com.zenriza.engine.core.common.objects2;

import java.util.Date;

/**
 * The state of an action with its iteration, type and tolerated error flag,
 * kept under the keys of its map form.
 */
public class ActionDataExchangeExt extends AbstractDataExchange implements IActionDataExchangeExt {

	public ActionDataExchangeExt(String name, String id) {
		put("name", name);
		put("id", id);
	}

	public void setState(int state) { put("state", state); }
	public void setBeginDate(Date beginDate) { put("beginDate", beginDate); }
	public void setEndDate(Date endDate) { put("endDate", endDate); }
	public void setModifDate(Date modifDate) { put("modifDate", modifDate); }
	public void setIter(int iter) { put("iter", iter); }
	public void setTolerated(boolean tolerated) { put("tolerated", tolerated); }
	public void setType(String type) { put("type", type); }
}
