/*
 * Records one binder API call as a "DailyAPIUsage" event with id "api_usage", carrying caller,
 * callee, descriptor and method. The constructor copies four fields of the callback stub as
 * Strings. getEntity packs them into a map and stamps the current time on each call.
 */
package app.bigdata.entity;

import app.bigdata.BigDataEvent;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.SandboxBinderCallback;
import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

import java.util.HashMap;
import java.util.Map;

public final class DailyApiUsageEntityFactory extends BigDataEvent {
  public final String caller;
  public final String callee;
  public final String descriptor;
  public final String method;

  /**
   * The mapping is paStore to caller, paDeprecatedStore to callee, paPermissionStore to descriptor
   * and sandbox to method; a non-String in any of them throws ClassCastException.
   */
  public DailyApiUsageEntityFactory(SandboxBinderCallback stub) {
    this.caller = (String) stub.paStore;
    this.callee = (String) stub.paDeprecatedStore;
    this.descriptor = (String) stub.paPermissionStore;
    this.method = (String) stub.sandbox;
  }

  @Override
  public final BigDataEntity getEntity() {
    LogUtil.debug("BigDataDailyAPIUsage", "getEntity");
    BigDataEntity create = new BigDataEntity();
    Map<String, String> map = new HashMap<>();
    map.put("caller", this.caller);
    map.put("callee", this.callee);
    map.put("descriptor", this.descriptor);
    map.put("method", this.method);
    create.mCustomData = map;
    create.mLogTag = "DailyAPIUsage";
    create.mEventId = "api_usage";
    // The timestamp is taken when the entity is built, not when the constructor ran.
    create.mTimeStamp = System.currentTimeMillis();
    return create;
  }
}
