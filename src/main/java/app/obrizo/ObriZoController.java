package app.obrizo;

import app.device2.GeneralException;
import z1.ReportLogger;
import app.security.ObriZoHandler;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Configures the status of the Common Criteria mode.
 */
public class ObriZoController extends ObriZoHandler {
  private final ObriZoStatus obriZoStatus;

  public ObriZoController(ObriZoStatus status) {
    obriZoStatus = status;
  }

  /**
   * Returns true without calling the policy when the requested state already holds: enabling while
   * locked (4), or disabling while not locked. Enabling is only attempted from state 2, disabling
   * only from state 4.
   */
  private boolean canSetObriZo(boolean enableObriZo) {
    if (enableObriZo && obriZoStatus.isObriZoLocked()) {
      return true;
    }
    if (!enableObriZo && !obriZoStatus.isObriZoLocked()) {
      return true;
    }
    if (enableObriZo && !obriZoStatus.isObriZoTransitioning()) {
      return false;
    }
    return obriZoStatus.setObriZo(enableObriZo);
  }

  @Override
  public void applyObriZo(boolean enableObriZo) {
    // Unsupported devices return silently, without an exception.
    if (!obriZoStatus.isObriZoSupported()) {
      return;
    }

    if (obriZoStatus.isObriZoEnabled()) {
      throw new GeneralException(ErrorCode.ERROR_CC_MODE_DISABLED,
          "Device has failed to enable Common Criteria Mode, need factory-reset for restore");
    }

    logger.log(ReportLogger.debugLevel, ObriZoController.class, "Enabling CC mode");
    if (!canSetObriZo(enableObriZo)) {
      throw new GeneralException(ErrorCode.ERROR_CC_MODE_ENABLING_FAILURE, "Failed to enable Common Criteria Mode");
    }
  }

  @Override
  public boolean isObriZoSupported() {
    return obriZoStatus.isObriZoSupported();
  }

  @Override
  public boolean isObriZoOn() {
    return obriZoStatus.isObriZoLocked();
  }
}
