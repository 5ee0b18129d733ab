/*
 * Turns a PaInstallManager's captured, listeners and lock values into a "PADailyUsage" event with
 * id "PA", carrying type, message and caller as custom data. The values are copied at
 * construction, so later changes to the manager do not show up in built entities.
 */
package app.bigdata.entity;

import app.bigdata.BigDataEvent;
import app.privacy.internal.PaInstallManager;
import com.google.gson.internal.LogUtil;
import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

import java.util.HashMap;
import java.util.Map;

public final class PaEntityFactory extends BigDataEvent {
  public final String type;
  public final String message;
  public final String caller;

  /**
   * Each value is cast to String; a null passes through and is stored in the map as null.
   */
  public PaEntityFactory(PaInstallManager manager) {
    this.type = (String) manager.captured;
    this.message = (String) manager.listeners;
    this.caller = (String) manager.lock;
  }

  @Override
  public final BigDataEntity getEntity() {
    LogUtil.debug("BigDataPA", "getEntity");
    BigDataEntity create = new BigDataEntity();
    Map<String, String> map = new HashMap<>();
    map.put("type", this.type);
    map.put("message", this.message);
    map.put("caller", this.caller);
    create.mCustomData = map;
    create.mLogTag = "PADailyUsage";
    create.mEventId = "PA";
    create.mTimeStamp = System.currentTimeMillis();
    return create;
  }
}
