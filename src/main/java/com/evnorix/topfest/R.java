package com.evnorix.topfest;

public final class R {
  public static final class attr {
  }
  public static final class color {
    public static final int fsBackground = 0x7f060000;
  }
  public static final class drawable {
    public static final int fs_brightness = 0x7f020000;
    public static final int fs_camera_switch = 0x7f020001;
    public static final int fs_camera_take = 0x7f020002;
    public static final int fs_camera_torch = 0x7f020003;
    public static final int fs_confirm = 0x7f020004;
    public static final int fs_contrast = 0x7f020005;
    public static final int ic_action_next_item = 0x7f020006;
    public static final int ic_action_previous_item = 0x7f020007;
    public static final int ic_action_remove = 0x7f020008;
    public static final int icon = 0x7f020009;
    public static final int screen = 0x7f02000a;
  }
  public static final class id {
    public static final int btnFaceSwapCapture = 0x7f080006;
    public static final int btnFaceSwapChangeCamera = 0x7f080007;
    public static final int btnFaceSwapConfirm = 0x7f08000d;
    public static final int btnFaceSwapTorch = 0x7f080005;
    public static final int fsGlSurface = 0x7f080001;
    public static final int fsView = 0x7f080000;
    public static final int imageView1 = 0x7f080009;
    public static final int imageView2 = 0x7f08000b;
    public static final int imgOverlay = 0x7f080002;
    public static final int layFaceSwapCapture = 0x7f080004;
    public static final int layFaceSwapCorrection = 0x7f080008;
    public static final int layFaceSwapOverlayFix = 0x7f080003;
    public static final int seekBarFaceSwapBrightness = 0x7f08000a;
    public static final int seekBarFaceSwapContrast = 0x7f08000c;
  }
  public static final class integer {
    public static final int google_play_services_version = 0x7f070000;
  }
  public static final class layout {
    public static final int fsviewlayout = 0x7f030000;
  }
  public static final class string {
    public static final int activity_name = 0x7f050001;
    public static final int app_name = 0x7f050002;
    public static final int common_google_play_services_unknown_issue = 0x7f050000;
    public static final int default_web_client_id = 0x7f050003;
    public static final int fcm_fallback_notification_channel_label = 0x7f050004;
    public static final int firebase_database_url = 0x7f050005;
    public static final int gcm_defaultSenderId = 0x7f050006;
    public static final int google_api_key = 0x7f050007;
    public static final int google_app_id = 0x7f050008;
    public static final int google_crash_reporting_api_key = 0x7f050009;
    public static final int google_storage_bucket = 0x7f05000a;
    public static final int launcher_name = 0x7f05000b;
  }
  public static final class xml {
    public static final int config = 0x7f040000;
  }
}
