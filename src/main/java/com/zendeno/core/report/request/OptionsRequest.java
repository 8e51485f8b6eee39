/*
 * Carries boolean options, which write emits after the BaseSerializable payload in a fixed order:
 * strict, caseSensitive, includeHidden, includeWeak, includeStatic, includeArrays, verbose.
 */
package com.zendeno.core.report.request;

import com.zendeno.agent.io.BaseSerializable;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfilingDataOutput;

import java.io.IOException;

public class OptionsRequest extends BaseSerializable {

  private boolean includeHidden;
  private boolean includeStatic;
  private boolean includeArrays;
  private boolean includeWeak;
  private boolean verbose;
  private boolean strict;
  private boolean caseSensitive;
  /**
   * Defaults to true; only the first constructor can change it, and callers read it through
   * isEnabled.
   */
  private boolean enabled = true;

  /**
   * This form sets strict, includeHidden, caseSensitive and enabled, forces verbose on, and leaves
   * includeStatic, includeArrays and includeWeak false.
   */
  public OptionsRequest(boolean strict, boolean includeHidden, boolean caseSensitive, boolean enabled) {
    this.strict = strict;
    this.includeHidden = includeHidden;
    this.caseSensitive = caseSensitive;
    this.enabled = enabled;
    verbose = true;
  }

  /**
   * This form leaves strict and caseSensitive false and enabled at its default of true.
   */
  public OptionsRequest(boolean includeHidden, boolean includeStatic, boolean includeArrays, boolean includeWeak, boolean verbose) {
    this.includeHidden = includeHidden;
    this.includeStatic = includeStatic;
    this.includeArrays = includeArrays;
    this.verbose = verbose;
    this.includeWeak = includeWeak;
  }

  @Override
  public void read(DataReader input, int kind) throws IOException {
    throw new UnsupportedOperationException();
  }

  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void write(ProfilingDataOutput output, int kind) throws IOException {
    super.write(output, kind);
    output.writeBoolean(strict);
    output.writeBoolean(caseSensitive);
    output.writeBoolean(includeHidden);
    output.writeBoolean(includeWeak);
    output.writeBoolean(includeStatic);
    output.writeBoolean(includeArrays);
    output.writeBoolean(verbose);
  }

}
