package com.lanritec.unlock;

public final class R {
    private R() {}

    public static final class drawable {
        public static int glass_card = 2131165318;
        public static int gradient_bg = 2131165319;
        public static int ic_launcher_bg = 2131165330;
        public static int ic_launcher_fg = 2131165331;
        public static int ic_lock_open = 2131165332;
        public static int ic_logo = 2131165333;
        public static int ic_mark = 2131165337;
        public static int ripple_oval = 2131165416;
        public static int unlock_circle = 2131165420;

        private drawable() {}
    }

    public static final class id {
        public static int action_about = 2131230768;
        public static int action_activity = 2131230769;
        public static int action_add_company = 2131230770;
        public static int action_appearance = 2131230771;
        public static int action_manage = 2131230783;
        public static int action_settings = 2131230789;
        public static int action_unlock_gesture = 2131230791;
        public static int action_wallpaper = 2131230792;
        public static int badgeCard = 2131230809;
        public static int badgeCompany = 2131230810;
        public static int badgeDot = 2131230811;
        public static int badgeId = 2131230812;
        public static int brandLogo = 2131230820;
        public static int brandName = 2131230821;
        public static int brandPass = 2131230822;
        public static int brandRow = 2131230823;
        public static int haloRing = 2131230919;
        public static int heroArea = 2131230921;
        public static int heroIcon = 2131230922;
        public static int heroSpinner = 2131230923;
        public static int slideUnlock = 2131231102;
        public static int stateLabel = 2131231122;
        public static int status = 2131231125;
        public static int toolbar = 2131231165;
        public static int unlockCircle = 2131231183;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int status_ready = 2131755175;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }
}
