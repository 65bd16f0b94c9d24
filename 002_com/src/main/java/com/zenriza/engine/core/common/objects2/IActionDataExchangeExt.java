package com.zenriza.engine.core.common.objects2;

import java.util.Date;
import java.util.Map;

/**
 * The state of an action with its iteration, type and tolerated error flag.
 */
public interface IActionDataExchangeExt {

	void setState(int state);

	void setBeginDate(Date beginDate);

	void setEndDate(Date endDate);

	void setModifDate(Date modifDate);

	void setIter(int iter);

	void setTolerated(boolean tolerated);

	void setType(String type);

	Map<String, Object> toMap();
}
