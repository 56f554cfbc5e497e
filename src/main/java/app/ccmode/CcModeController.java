package app.ccmode;

import app.device2.GeneralException;
import logging.ReportLogger;
import app.security.CcModeHandler;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Configures the status of the Common Criteria mode.
 */
public class CcModeController extends CcModeHandler {
  private final CcModeStatus ccModeStatus;

  public CcModeController(CcModeStatus status) {
    ccModeStatus = status;
  }

  /**
   * Returns true without calling the policy when the requested state already holds: enabling while
   * locked (4), or disabling while not locked. Enabling is only attempted from state 2, disabling
   * only from state 4.
   */
  private boolean canSetCcMode(boolean enableCcMode) {
    if (enableCcMode && ccModeStatus.isCcModeLocked()) {
      return true;
    }
    if (!enableCcMode && !ccModeStatus.isCcModeLocked()) {
      return true;
    }
    if (enableCcMode && !ccModeStatus.isCcModeReady()) {
      return false;
    }
    return ccModeStatus.setCcMode(enableCcMode);
  }

  @Override
  public void applyCcMode(boolean enableCcMode) {
    // Unsupported devices return silently, without an exception.
    if (!ccModeStatus.isCcModeSupported()) {
      return;
    }

    if (ccModeStatus.isCcModeFailed()) {
      throw new GeneralException(ErrorCode.ERROR_CC_MODE_DISABLED,
          "Device has failed to enable Common Criteria Mode, need factory-reset for restore");
    }

    logger.log(ReportLogger.debugLevel, CcModeController.class, "Enabling CC mode");
    if (!canSetCcMode(enableCcMode)) {
      throw new GeneralException(ErrorCode.ERROR_CC_MODE_ENABLING_FAILURE, "Failed to enable Common Criteria Mode");
    }
  }

  @Override
  public boolean isCcModeSupported() {
    return ccModeStatus.isCcModeSupported();
  }

  @Override
  public boolean isCcModeOn() {
    return ccModeStatus.isCcModeLocked();
  }
}
