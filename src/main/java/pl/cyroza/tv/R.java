package pl.cyroza.tv;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131034193;
        public static int monster_player = 2131034194;
        public static int nav_bell = 2131034195;
        public static int nav_favorite = 2131034196;
        public static int nav_history = 2131034197;
        public static int nav_home = 2131034198;
        public static int nav_kids = 2131034199;
        public static int nav_live = 2131034200;
        public static int nav_movie = 2131034201;
        public static int nav_playlists = 2131034202;
        public static int nav_profile = 2131034203;
        public static int nav_search = 2131034204;
        public static int nav_series = 2131034205;
        public static int nav_settings = 2131034206;
        public static int nav_sport = 2131034207;
        public static int net_pose_0 = 2131034208;
        public static int net_pose_1 = 2131034209;
        public static int net_pose_2 = 2131034210;
        public static int tv_banner = 2131034223;
        public static int welcome_orbit = 2131034224;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter_regular = 2131099648;
        public static int inter_semibold = 2131099649;

        private font() {
        }
    }

    public static final class raw {
        public static int monster_demo = 2131427328;
        public static int monster_intro = 2131427329;
        public static int monster_update = 2131427330;

        private raw() {
        }
    }

    public static final class string {
        public static int add_m3u = 2131492864;
        public static int add_playlist = 2131492865;
        public static int add_start = 2131492866;
        public static int all = 2131492867;
        public static int alpha = 2131492868;
        public static int alpha_branding = 2131492869;
        public static int app_help = 2131492870;
        public static int app_name = 2131492871;
        public static int back = 2131492872;
        public static int bad_url = 2131492873;
        public static int browse_help = 2131492874;
        public static int busy_accessible = 2131492875;
        public static int cache_check = 2131492876;
        public static int cache_kept = 2131492877;
        public static int cancel = 2131492878;
        public static int catalog_stats = 2131492879;
        public static int categories = 2131492880;
        public static int change_channel = 2131492881;
        public static int change_url = 2131492882;
        public static int channel_error = 2131492883;
        public static int check_access = 2131492884;
        public static int check_config = 2131492885;
        public static int check_config_url = 2131492886;
        public static int check_connection = 2131492887;
        public static int check_partner = 2131492888;
        public static int choose_channel = 2131492889;
        public static int choose_file = 2131492890;
        public static int choose_first_language = 2131492891;
        public static int choose_m3u = 2131492892;
        public static int clipboard_empty = 2131492893;
        public static int clock_12 = 2131492894;
        public static int config_updated = 2131492895;
        public static int connect = 2131492896;
        public static int connect_config = 2131492897;
        public static int custom_list = 2131492898;
        public static int cyan = 2131492899;
        public static int device_details = 2131492900;
        public static int device_key = 2131492901;
        public static int disconnect = 2131492902;
        public static int disk_full = 2131492903;
        public static int downloading = 2131492904;
        public static int edit_groups = 2131492905;
        public static int edit_preview = 2131492906;
        public static int empty_category = 2131492907;
        public static int entries = 2131492908;
        public static int epg_empty = 2131492909;
        public static int epg_failed = 2131492910;
        public static int epg_grid = 2131492911;
        public static int epg_hint = 2131492912;
        public static int epg_later = 2131492913;
        public static int epg_loading = 2131492914;
        public static int epg_missing = 2131492915;
        public static int epg_next = 2131492916;
        public static int epg_now = 2131492917;
        public static int epg_source = 2131492918;
        public static int episode = 2131492919;
        public static int episode_minutes = 2131492920;
        public static int episode_name = 2131492921;
        public static int error_code = 2131492922;
        public static int expired_on = 2131492975;
        public static int fav_added = 2131492976;
        public static int fav_removed = 2131492977;
        public static int favorites = 2131492978;
        public static int file_again = 2131492979;
        public static int format_error = 2131492980;
        public static int from_start = 2131492981;
        public static int fullscreen = 2131492982;
        public static int group_order = 2131492983;
        public static int guide = 2131492984;
        public static int hero_subtitle = 2131492985;
        public static int hidden_groups = 2131492986;
        public static int hide = 2131492987;
        public static int home = 2131492988;
        public static int https_required = 2131492989;
        public static int import_broken = 2131492990;
        public static int import_compressed = 2131492991;
        public static int import_count = 2131492992;
        public static int import_db = 2131492993;
        public static int import_dns = 2131492994;
        public static int import_failed = 2131492995;
        public static int import_interrupted_count = 2131492996;
        public static int import_other = 2131492997;
        public static int import_timeout = 2131492998;
        public static int in_progress = 2131492999;
        public static int indexing = 2131493000;
        public static int kb_accents = 2131493001;
        public static int kb_delete = 2131493002;
        public static int kb_done = 2131493003;
        public static int kb_space = 2131493004;
        public static int key_short = 2131493005;
        public static int kids = 2131493006;
        public static int language = 2131493007;
        public static int latest_films = 2131493008;
        public static int latest_series = 2131493009;
        public static int list_add = 2131493010;
        public static int list_name = 2131493011;
        public static int list_remove = 2131493012;
        public static int listen = 2131493013;
        public static int live = 2131493014;
        public static int load = 2131493015;
        public static int loaded = 2131493016;
        public static int loading_channel = 2131493017;
        public static int loading_config = 2131493018;
        public static int local_disconnected = 2131493019;
        public static int local_only = 2131493020;
        public static int local_preview = 2131493021;
        public static int login_pass = 2131493022;
        public static int login_user = 2131493023;
        public static int logo_address = 2131493024;
        public static int mac_player = 2131493025;
        public static int mac_system = 2131493026;
        public static int message_body = 2131493027;
        public static int message_title = 2131493028;
        public static int more_movies = 2131493029;
        public static int move_down = 2131493030;
        public static int move_up = 2131493031;
        public static int movies = 2131493032;
        public static int multi = 2131493033;
        public static int nav_help = 2131493034;
        public static int new_list = 2131493035;
        public static int no_epg = 2131493036;
        public static int no_expiry = 2131493037;
        public static int no_file_picker = 2131493038;
        public static int no_films = 2131493039;
        public static int no_history = 2131493040;
        public static int no_message = 2131493041;
        public static int no_notifications = 2131493042;
        public static int no_panel = 2131493043;
        public static int no_playlist = 2131493044;
        public static int no_series = 2131493045;
        public static int no_url = 2131493046;
        public static int notifications = 2131493047;
        public static int open_failed = 2131493048;
        public static int organize = 2131493049;
        public static int panel_help = 2131493050;
        public static int parent_lock = 2131493051;
        public static int partner = 2131493052;
        public static int partner_brand = 2131493053;
        public static int partner_config = 2131493054;
        public static int partner_help = 2131493055;
        public static int partner_integration = 2131493056;
        public static int partner_name = 2131493057;
        public static int paste_text = 2131493058;
        public static int pasted_list = 2131493059;
        public static int personalize = 2131493060;
        public static int personalize_home = 2131493061;
        public static int pick_channel = 2131493062;
        public static int pin_confirm = 2131493063;
        public static int pin_create = 2131493064;
        public static int pin_disable = 2131493065;
        public static int pin_enter = 2131493066;
        public static int pin_error = 2131493067;
        public static int pin_wait = 2131493068;
        public static int play_error = 2131493069;
        public static int play_preview = 2131493070;
        public static int playback_section = 2131493071;
        public static int playlist_address = 2131493072;
        public static int playlists = 2131493073;
        public static int portal_confirm = 2131493074;
        public static int portal_connecting = 2131493075;
        public static int portal_error = 2131493076;
        public static int portal_ready = 2131493077;
        public static int portal_sync = 2131493078;
        public static int preview = 2131493079;
        public static int preview_partner_body = 2131493080;
        public static int preview_partner_name = 2131493081;
        public static int preview_partner_title = 2131493082;
        public static int profile = 2131493083;
        public static int programs = 2131493084;
        public static int provider_error = 2131493085;
        public static int read_failed = 2131493086;
        public static int recent = 2131493087;
        public static int recent_channels = 2131493088;
        public static int refresh = 2131493089;
        public static int refresh_failed = 2131493090;
        public static int refreshed_at = 2131493091;
        public static int remove = 2131493092;
        public static int remove_message = 2131493093;
        public static int remove_question = 2131493094;
        public static int remove_source = 2131493095;
        public static int restore_failed = 2131493096;
        public static int restore_title = 2131493097;
        public static int restoring = 2131493098;
        public static int resume_from = 2131493099;
        public static int resume_title = 2131493100;
        public static int retry = 2131493101;
        public static int save_config_failed = 2131493102;
        public static int save_preview = 2131493103;
        public static int search = 2131493104;
        public static int search_category = 2131493105;
        public static int search_empty = 2131493106;
        public static int search_problem = 2131493107;
        public static int search_titles = 2131493108;
        public static int search_wait = 2131493109;
        public static int season = 2131493110;
        public static int select_item = 2131493111;
        public static int series = 2131493112;
        public static int series_counts = 2131493113;
        public static int series_other = 2131493114;
        public static int series_play = 2131493115;
        public static int series_save = 2131493116;
        public static int series_saved = 2131493117;
        public static int server_addr = 2131493118;
        public static int settings = 2131493119;
        public static int show = 2131493120;
        public static int show_quality = 2131493121;
        public static int source_note = 2131493122;
        public static int speed_again = 2131493123;
        public static int speed_downloading = 2131493124;
        public static int speed_error = 2131493125;
        public static int speed_fast = 2131493126;
        public static int speed_fhd = 2131493127;
        public static int speed_hint = 2131493128;
        public static int speed_latency = 2131493129;
        public static int speed_low = 2131493130;
        public static int speed_mid = 2131493131;
        public static int speed_result = 2131493132;
        public static int speed_start = 2131493133;
        public static int speed_title = 2131493134;
        public static int sport = 2131493135;
        public static int stalker_mac = 2131493136;
        public static int star_favorites = 2131493137;
        public static int station_order = 2131493138;
        public static int sub_bad = 2131493140;
        public static int sub_color = 2131493141;
        public static int sub_file = 2131493142;
        public static int sub_remove = 2131493143;
        public static int sub_size = 2131493144;
        public static int subtitles = 2131493145;
        public static int switch_channel = 2131493146;
        public static int test_av = 2131493147;
        public static int test_heading = 2131493148;
        public static int test_player = 2131493149;
        public static int toggle_address = 2131493150;
        public static int turquoise_tiles = 2131493151;
        public static int unchanged = 2131493152;
        public static int unknown_expiry = 2131493153;
        public static int unknown_fps = 2131493154;
        public static int update_later = 2131493155;
        public static int update_question = 2131493156;
        public static int update_started = 2131493157;
        public static int update_store_unavailable = 2131493158;
        public static int update_title = 2131493159;
        public static int url_help = 2131493160;
        public static int use_file = 2131493161;
        public static int use_url = 2131493162;
        public static int valid_https = 2131493163;
        public static int valid_until = 2131493164;
        public static int vod = 2131493165;
        public static int wait_import = 2131493166;
        public static int welcome = 2131493167;
        public static int white = 2131493168;
        public static int yellow = 2131493169;
        public static int your_playlist = 2131493170;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        public static int MonsterBase = 2131558433;
        public static int MonsterDialog = 2131558434;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;

        private xml() {
        }
    }
}
