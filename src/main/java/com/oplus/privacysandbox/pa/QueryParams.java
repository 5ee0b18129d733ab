/*
 * Immutable holder that carries an entity DAO, a key and a mode together to a query.
 */
package com.oplus.privacysandbox.pa;

import pa.storage.query.PaEntityDao;

public final class QueryParams {
   public final PaEntityDao entityDao;
   public final String key;
   public final int mode;

   public QueryParams(PaEntityDao entityDao, String key, int mode) {
      this.entityDao = entityDao;
      this.key = key;
      this.mode = mode;
   }
}
