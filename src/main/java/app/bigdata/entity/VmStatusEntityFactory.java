/*
 * Reports a VM status snapshot as a "DailyStartData" event with id "VMStatus". Values come from a
 * VmStatusEntityBuilder at construction. getEntity converts the boolean, long and int fields to
 * text so that every custom-data value is a String.
 */
package app.bigdata.entity;

import app.bigdata.BigDataEvent;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

import java.util.HashMap;
import java.util.Map;

public final class VmStatusEntityFactory extends BigDataEvent {
  public final boolean status;
  public final String message;
  public final long timeout;
  public final int count;

  public VmStatusEntityFactory(VmStatusEntityBuilder builder) {
    this.status = builder.enabled;
    this.message = builder.message;
    this.timeout = builder.timeout;
    this.count = builder.count;
  }

  @Override
  public final BigDataEntity getEntity() {
    LogUtil.debug("BigDataVMStatus", "getEntity");
    BigDataEntity create = new BigDataEntity();
    Map<String, String> map = new HashMap<String, String>();
    // The flag is written as the literal text "true" or "false".
    map.put("status", this.status ? "true" : "false");
    map.put("message", this.message);
    // Numbers are written in decimal, so a timeout of 30000 becomes "30000" and a count of 0
    // becomes "0".
    map.put("timeout", String.valueOf(this.timeout));
    map.put("count", String.valueOf(this.count));
    create.mCustomData = map;
    create.mLogTag = "DailyStartData";
    create.mEventId = "VMStatus";
    create.mTimeStamp = System.currentTimeMillis();
    return create;
  }
}
