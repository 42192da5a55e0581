package com.drasalio.handwriting;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bg_button_primary = 2130968576;
        public static int bg_button_secondary = 2130968577;
        public static int bg_card = 2130968578;
        public static int bg_circle_button = 2130968579;
        public static int bg_circle_button_blue = 2130968580;
        public static int bg_circle_small = 2130968581;
        public static int bg_input = 2130968582;
        public static int btn_pro_gold = 2130968583;
        public static int ic_add = 2130968584;
        public static int ic_arrow_back = 2130968585;
        public static int ic_camera = 2130968586;
        public static int ic_chevron_left = 2130968587;
        public static int ic_chevron_right = 2130968588;
        public static int ic_copy = 2130968589;
        public static int ic_delete = 2130968590;
        public static int ic_delete_history = 2130968591;
        public static int ic_dot_green = 2130968592;
        public static int ic_dot_red = 2130968593;
        public static int ic_eraser = 2130968594;
        public static int ic_history = 2130968595;
        public static int ic_launcher = 2130968596;
        public static int ic_pause = 2130968597;
        public static int ic_pen = 2130968598;
        public static int ic_photo_camera = 2130968599;
        public static int ic_play = 2130968600;
        public static int ic_refresh = 2130968601;
        public static int ic_send = 2130968602;
        public static int ic_settings = 2130968603;
        public static int ic_undo = 2130968604;
    }

    public static final class id {
        private id() {}
        public static int activeProfileCard = 2131034150;
        public static int aiProfileLabel = 2131034151;
        public static int bottomToolbar = 2131034154;
        public static int btnAddProfile = 2131034155;
        public static int btnBack = 2131034156;
        public static int btnCancel = 2131034157;
        public static int btnClear = 2131034158;
        public static int btnClearAll = 2131034159;
        public static int btnConfirm = 2131034160;
        public static int btnCopyHistory = 2131034161;
        public static int btnCopyResult = 2131034162;
        public static int btnDeleteHistory = 2131034163;
        public static int btnDeleteProfile = 2131034164;
        public static int btnEditProfile = 2131034165;
        public static int btnEraser = 2131034166;
        public static int btnHistory = 2131034167;
        public static int btnLicenseCancel = 2131034168;
        public static int btnLicenseVerify = 2131034169;
        public static int btnManageProfiles = 2131034170;
        public static int btnMoreToggle = 2131034171;
        public static int btnPause = 2131034172;
        public static int btnPen = 2131034173;
        public static int btnRetake = 2131034174;
        public static int btnSave = 2131034175;
        public static int btnSend = 2131034176;
        public static int btnSettings = 2131034177;
        public static int btnSwitchCanvas = 2131034178;
        public static int btnTakePhoto = 2131034179;
        public static int btnTestConnection = 2131034180;
        public static int btnUndo = 2131034181;
        public static int cameraButtonContainer = 2131034182;
        public static int cameraHint = 2131034183;
        public static int cameraPanel = 2131034184;
        public static int cameraToolbar = 2131034185;
        public static int canvas = 2131034186;
        public static int clearButtonContainer = 2131034188;
        public static int connectionDot = 2131034189;
        public static int connectionLabel = 2131034190;
        public static int dialogTitle = 2131034191;
        public static int emptyState = 2131034193;
        public static int eraserButtonContainer = 2131034194;
        public static int etApiKey = 2131034195;
        public static int etApiUrl = 2131034196;
        public static int etLicenseKey = 2131034197;
        public static int etModelName = 2131034198;
        public static int etPcIp = 2131034199;
        public static int etPcPort = 2131034200;
        public static int etProfileName = 2131034201;
        public static int etProvider = 2131034202;
        public static int expandedPanel = 2131034203;
        public static int handwritingToolbar = 2131034205;
        public static int historyButtonContainer = 2131034206;
        public static int historyList = 2131034207;
        public static int ivThumbnail = 2131034218;
        public static int latexResult = 2131034219;
        public static int loadingOverlay = 2131034222;
        public static int loadingText = 2131034223;
        public static int modeLabel = 2131034224;
        public static int moreButtonContainer = 2131034225;
        public static int pauseButtonContainer = 2131034230;
        public static int penButtonContainer = 2131034231;
        public static int photoPreview = 2131034232;
        public static int profileList = 2131034234;
        public static int resultBar = 2131034235;
        public static int sendButtonContainer = 2131034238;
        public static int settingsButtonContainer = 2131034239;
        public static int statusBar = 2131034240;
        public static int topRightPanel = 2131034258;
        public static int tvActiveBadge = 2131034259;
        public static int tvActiveProfileDetail = 2131034260;
        public static int tvActiveProfileName = 2131034261;
        public static int tvLatex = 2131034262;
        public static int tvLicenseError = 2131034263;
        public static int tvLicenseStatus = 2131034264;
        public static int tvMode = 2131034265;
        public static int tvProfileModel = 2131034266;
        public static int tvProfileName = 2131034267;
        public static int tvTime = 2131034268;
        public static int undoButtonContainer = 2131034269;
    }

    public static final class layout {
        private layout() {}
        public static int activity_ai_profile = 2131165184;
        public static int activity_history = 2131165185;
        public static int activity_main = 2131165186;
        public static int activity_settings = 2131165187;
        public static int dialog_ai_profile_editor = 2131165189;
        public static int dialog_license = 2131165190;
        public static int item_ai_profile = 2131165191;
        public static int item_history = 2131165192;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296256;
        public static int license_error = 2131296257;
        public static int license_verified = 2131296258;
        public static int license_verify_hint = 2131296259;
        public static int license_verify_title = 2131296260;
        public static int license_welcome = 2131296261;
        public static int need_overlay_permission = 2131296262;
        public static int need_projection_permission = 2131296263;
    }

    public static final class style {
        private style() {}
        public static int Theme_LatexApp = 2131361801;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131492864;
    }
}
