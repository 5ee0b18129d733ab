/*
 * Mutable holder whose public fields are set directly and then copied into a VmStatusEntityFactory
 * by build.
 */
package app.bigdata.entity;

public final class VmStatusEntityBuilder {
  public boolean enabled;
  public String message;
  public long timeout;
  public int count;

  public VmStatusEntityBuilder() {}

  public final VmStatusEntityFactory build() {
    return new VmStatusEntityFactory(this);
  }
}
