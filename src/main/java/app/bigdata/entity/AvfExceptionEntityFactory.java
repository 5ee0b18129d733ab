/*
 * Captures an exception event from a parser's source and parsed data and turns it into a
 * BigDataEntity tagged "Error" with event id "AVFException". The constructor copies the two values
 * once. Each call to getEntity builds a fresh entity with its own timestamp.
 */
package app.bigdata.entity;

import app.bigdata.BigDataEvent;
import com.google.gson.internal.LogUtil;
import com.google.gson.internal.PaZipParser;
import com.oplus.privacysandbox.utils.dataoncommon.entity.BigDataEntity;

import java.util.HashMap;
import java.util.Map;

public final class AvfExceptionEntityFactory extends BigDataEvent {
  public final String type;
  public final String message;

  /**
   * The casts require source and parsedData to hold Strings (or null); any other type throws
   * ClassCastException here.
   */
  public AvfExceptionEntityFactory(PaZipParser parser) {
    this.type = (String) parser.source;
    this.message = (String) parser.parsedData;
  }

  @Override
  public final BigDataEntity getEntity() {
    LogUtil.debug("BigDataAVFException", "getEntity");
    BigDataEntity entity = new BigDataEntity();
    Map<String, String> map = new HashMap<>();
    map.put("type", this.type);
    map.put("message", this.message);
    entity.mCustomData = map;
    entity.mLogTag = "Error";
    entity.mEventId = "AVFException";
    entity.mTimeStamp = System.currentTimeMillis();
    return entity;
  }
}
