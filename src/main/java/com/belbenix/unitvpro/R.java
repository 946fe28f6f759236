package com.belbenix.unitvpro;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent_orange = 0x7f06001b;

    public static int bg_card = 0x7f060022;

    public static int bg_dark = 0x7f060023;

    public static int black = 0x7f060024;

    public static int button_gray = 0x7f06002b;

    public static int card_deep_orange = 0x7f060030;

    public static int card_green = 0x7f060031;

    public static int card_orange = 0x7f060032;

    public static int card_red = 0x7f060033;

    public static int login_main_bg = 0x7f06006f;

    public static int login_sidebar_bg = 0x7f060070;

    public static int text_primary = 0x7f0603c1;

    public static int text_secondary = 0x7f0603c2;

    public static int white = 0x7f0603c5;
  }

  public static final class drawable {
    private drawable() {}

    public static int adultos = 0x7f080078;

    public static int bg_category_active = 0x7f08007b;

    public static int bg_dialog_btn_selector = 0x7f08007c;

    public static int bg_dot_active = 0x7f08007d;

    public static int bg_dot_inactive = 0x7f08007e;

    public static int bg_episode_normal = 0x7f08007f;

    public static int bg_episode_normal_selector = 0x7f080080;

    public static int bg_episode_selected = 0x7f080081;

    public static int bg_episode_selected_selector = 0x7f080082;

    public static int bg_games_button = 0x7f080083;

    public static int bg_games_card = 0x7f080084;

    public static int bg_games_panel = 0x7f080085;

    public static int bg_item_selector = 0x7f080086;

    public static int bg_main = 0x7f080087;

    public static int bg_md_pitch_box = 0x7f081902;

    public static int bg_md_pitch_circle = 0x7f081901;

    public static int bg_md_player_chip = 0x7f081900;

    public static int bg_md_stadium = 0x7f080157;

    public static int bg_md_status_finished = 0x7f080159;

    public static int bg_md_status_soon = 0x7f080158;

    public static int bg_movie_button = 0x7f080088;

    public static int bg_movie_gradient = 0x7f080089;

    public static int bg_notification_badge = 0x7f08008a;

    public static int bg_sidebar_item_selector = 0x7f08008b;

    public static int bg_sports_card = 0x7f08008c;

    public static int bg_sports_logo_tile = 0x7f08008d;

    public static int bg_sports_panel = 0x7f08008e;

    public static int bg_sports_player = 0x7f08008f;

    public static int bg_sports_status_finished = 0x7f080090;

    public static int bg_sports_status_live = 0x7f080091;

    public static int bg_sports_status_soon = 0x7f080092;

    public static int bg_tv_osd_chip = 0x7f081600;

    public static int bg_ultimate_card = 0x7f080093;

    public static int bg_ultimate_channel_item = 0x7f080094;

    public static int bg_ultimate_dark_overlay = 0x7f080095;

    public static int bg_ultimate_menu_item = 0x7f080096;

    public static int bg_ultimate_number_pill = 0x7f080097;

    public static int bg_ultimate_panel = 0x7f080098;

    public static int bg_ultimate_poster_focus = 0x7f080099;

    public static int bg_ultimate_quality_badge = 0x7f08009a;

    public static int bg_ultimate_root = 0x7f08009b;

    public static int bg_ultimate_search_item = 0x7f08009c;

    public static int bg_ultimate_sidebar = 0x7f08009d;

    public static int bg_unitv_keyboard_key = 0x7f081800;

    public static int bg_unitv_original_filter_chip = 0x7f081700;

    public static int bg_unitv_original_glass_panel = 0x7f081701;

    public static int buttonkids = 0x7f0800a6;

    public static int edittext_bg = 0x7f0800ac;

    public static int eventos = 0x7f0800ad;

    public static int ic_launcher_background = 0x7f08010b;

    public static int ic_launcher_foreground = 0x7f08010c;

    public static int ic_settings = 0x7f080116;

    public static int ic_user_profile = 0x7f080117;

    public static int kids = 0x7f080118;

    public static int kidsbanner = 0x7f080119;

    public static int novidades = 0x7f080163;

    public static int seriesbanner = 0x7f080164;

    public static int splash = 0x7f080165;

    public static int splash_loading_dot = 0x7f080172;

    public static int splash_supremo_bg = 0x7f080173;

    public static int splash_supremo_logo = 0x7f080174;

    public static int suporte = 0x7f080166;

    public static int ultimate_icon_filter_focus = 0x7f08016a;

    public static int ultimate_icon_filter_normal = 0x7f08016b;

    public static int ultimate_icon_search_focus = 0x7f08016c;

    public static int ultimate_icon_search_normal = 0x7f08016d;

    public static int ultimate_kids_bg = 0x7f08016e;

    public static int ultimate_live_channel_default_icon = 0x7f08016f;

    public static int ultimate_wind_bg = 0x7f080170;

    public static int uni_logo = 0x7f080171;

    public static int uni_plan_badge_default = 0x7f081400;

    public static int uni_plan_badge_featured = 0x7f081401;
    public static int unitv_live_channel_default_icon = 0x7f081801;
  }

  public static final class id {
    private id() {}

    public static int accountBadge = 0x7f0a1400;

    public static int ags_back = 0x7f0a192c;

    public static int ags_dates = 0x7f0a192d;

    public static int ags_list = 0x7f0a192e;

    public static int ags_status = 0x7f0a192f;

    public static int anime_grid = 0x7f0a0050;

    public static int banner_dots = 0x7f0a005d;

    public static int banner_tmdb = 0x7f0a005e;

    public static int btnBack = 0x7f0a1401;

    public static int btnClosePix = 0x7f0a1402;

    public static int btnCloseSupport = 0x7f0a1403;

    public static int btnSupport = 0x7f0a1404;

    public static int btn_2026 = 0x7f0a006a;

    public static int btn_all = 0x7f0a006b;

    public static int btn_back_kids = 0x7f0a006c;

    public static int btn_back_movies = 0x7f0a006d;

    public static int btn_back_series = 0x7f0a006e;

    public static int btn_back_settings = 0x7f0a006f;

    public static int btn_back_synopsis = 0x7f0a0070;

    public static int btn_cancel = 0x7f0a0071;

    public static int btn_change_password = 0x7f0a0072;

    public static int btn_channel_email = 0x7f0a1405;

    public static int btn_channel_phone = 0x7f0a1406;

    public static int btn_check_updates = 0x7f0a0073;

    public static int btn_cinema = 0x7f0a0074;

    public static int btn_clear = 0x7f0a0075;

    public static int btn_clear_cache = 0x7f0a0076;

    public static int btn_close_game_player = 0x7f0a0077;

    public static int btn_close_generic_login = 0x7f0a0078;

    public static int btn_close_modal_login = 0x7f0a0079;

    public static int btn_close_profile = 0x7f0a007a;

    public static int btn_close_webview_events = 0x7f0a007b;

    public static int btn_confirm = 0x7f0a007c;

    public static int btn_device_unlink = 0x7f0a1407;

    public static int btn_dialog_close = 0x7f0a007d;

    public static int btn_edit = 0x7f0a007e;

    public static int btn_favorite = 0x7f0a007f;

    public static int btn_feedback = 0x7f0a0080;

    public static int btn_filter = 0x7f0a0081;

    public static int btn_filter_back = 0x7f0a170e;

    public static int btn_filter_search = 0x7f0a170f;

    public static int btn_free_trial = 0x7f0a1408;

    public static int btn_free_trial_cancel = 0x7f0a1409;

    public static int btn_free_trial_confirm = 0x7f0a140a;

    public static int btn_full_favorites = 0x7f0a0082;

    public static int btn_full_screen = 0x7f0a0083;

    public static int btn_full_search = 0x7f0a0084;

    public static int btn_game_play = 0x7f0a0085;

    public static int btn_games_close = 0x7f0a0086;

    public static int btn_games_refresh = 0x7f0a0087;

    public static int btn_games_search = 0x7f0a0088;

    public static int btn_genre = 0x7f0a0089;

    public static int btn_key_search = 0x7f0a008a;

    public static int btn_key_space = 0x7f0a008b;

    public static int btn_language = 0x7f0a008c;

    public static int btn_link_account = 0x7f0a140b;
    public static int btn_live_search_back = 0x7f0a1800;

    public static int btn_login = 0x7f0a008d;

    public static int btn_login_otp_cancel = 0x7f0a140c;

    public static int btn_login_otp_confirm = 0x7f0a140d;

    public static int btn_login_otp_resend = 0x7f0a140e;

    public static int btn_logout = 0x7f0a008e;

    public static int btn_messages = 0x7f0a008f;

    public static int btn_modal_watch = 0x7f0a0090;

    public static int btn_mode_contact = 0x7f0a140f;

    public static int btn_mode_recharge = 0x7f0a1410;

    public static int btn_refresh = 0x7f0a0091;

    public static int btn_resolution = 0x7f0a0092;

    public static int btn_search = 0x7f0a0093;

    public static int btn_seasons = 0x7f0a1707;

    public static int btn_select_category = 0x7f0a0094;

    public static int btn_send_otp = 0x7f0a1411;

    public static int btn_series_air = 0x7f0a0095;

    public static int btn_series_filter = 0x7f0a0096;

    public static int btn_series_genre = 0x7f0a0097;

    public static int btn_series_national = 0x7f0a0098;

    public static int btn_series_search = 0x7f0a0099;

    public static int btn_series_top = 0x7f0a009a;

    public static int btn_side_favorites = 0x7f0a009b;

    public static int btn_side_history = 0x7f0a009c;

    public static int btn_skip_intro = 0x7f0a1737;

    public static int btn_smart_close = 0x7f0a1a00;

    public static int btn_sports_back = 0x7f0a009d;

    public static int btn_sports_change_channel_detail = 0x7f0a009e;

    public static int btn_sports_detail_back = 0x7f0a009f;

    public static int btn_sports_details_detail = 0x7f0a00a0;

    public static int btn_sports_fullscreen_detail = 0x7f0a00a1;

    public static int btn_switch_mode = 0x7f0a00a2;

    public static int btn_vod_all = 0x7f0a171f;

    public static int btn_vod_cinema = 0x7f0a1720;

    public static int btn_vod_genre = 0x7f0a1721;

    public static int btn_vod_home_back = 0x7f0a1722;

    public static int btn_vod_home_filter = 0x7f0a1723;

    public static int btn_vod_home_search = 0x7f0a1724;

    public static int btn_vod_more_categories = 0x7f0a1725;

    public static int btn_vod_recent = 0x7f0a1726;

    public static int btn_vod_search_back = 0x7f0a1730;

    public static int btn_vod_search_clear = 0x7f0a1731;

    public static int btn_vod_search_delete = 0x7f0a1732;

    public static int btn_vod_year = 0x7f0a1727;

    public static int card1 = 0x7f0a00a7;

    public static int card2 = 0x7f0a00a8;

    public static int card3 = 0x7f0a00a9;

    public static int card4 = 0x7f0a00aa;

    public static int card5 = 0x7f0a00ab;

    public static int card_anime1 = 0x7f0a00ac;

    public static int card_anime2 = 0x7f0a00ad;

    public static int card_anime3 = 0x7f0a00ae;

    public static int card_anime4 = 0x7f0a00af;

    public static int card_anime5 = 0x7f0a00b0;

    public static int card_badge = 0x7f0a1412;

    public static int card_badge_accent = 0x7f0a1413;

    public static int card_banner = 0x7f0a00b1;

    public static int card_banner_login = 0x7f0a00b2;

    public static int card_cinema1 = 0x7f0a00b3;

    public static int card_cinema2 = 0x7f0a00b4;

    public static int card_day_number = 0x7f0a1414;

    public static int card_day_unit = 0x7f0a1415;

    public static int card_events_login = 0x7f0a00b5;

    public static int card_kids_category = 0x7f0a00b6;

    public static int card_kids_main = 0x7f0a00b7;

    public static int card_kids_rect1 = 0x7f0a00b8;

    public static int card_kids_rect2 = 0x7f0a00b9;

    public static int card_kids_small2 = 0x7f0a00ba;

    public static int card_kids_small3 = 0x7f0a00bb;

    public static int card_kids_small4 = 0x7f0a00bc;

    public static int card_kids_small5 = 0x7f0a00bd;

    public static int card_logo = 0x7f0a1416;

    public static int card_news_login = 0x7f0a00be;

    public static int card_player = 0x7f0a00bf;

    public static int card_price = 0x7f0a1417;

    public static int card_series_banner = 0x7f0a00c0;

    public static int card_series_globoplay = 0x7f0a00c1;

    public static int card_series_novelas = 0x7f0a00c2;

    public static int card_support_login = 0x7f0a00c3;

    public static int card_view_inner_modal = 0x7f0a00c4;

    public static int card_vod_banner = 0x7f0a1728;

    public static int category_container = 0x7f0a00c6;

    public static int channel_icon = 0x7f0a00ce;

    public static int channel_row = 0x7f0a1500;

    public static int channel_title = 0x7f0a00cf;

    public static int content_container = 0x7f0a00e0;

    public static int detail_rv_sports_channels = 0x7f0a00f7;

    public static int detail_sports_player_frame = 0x7f0a00f8;

    public static int detail_sports_player_placeholder = 0x7f0a00f9;

    public static int detail_sports_player_view = 0x7f0a00fa;

    public static int detail_tv_sports_preview_title = 0x7f0a00fb;

    public static int detail_tv_sports_selected_channel = 0x7f0a00fc;

    public static int detail_tv_sports_selected_game = 0x7f0a00fd;

    public static int detail_tv_sports_title = 0x7f0a00fe;

    public static int device_list = 0x7f0a1418;

    public static int dot0 = 0x7f0a0107;

    public static int dot1 = 0x7f0a0108;

    public static int dot2 = 0x7f0a0109;

    public static int dot3 = 0x7f0a010a;

    public static int epg_bar = 0x7f0a0123;

    public static int et_contact = 0x7f0a1419;

    public static int et_free_trial_input = 0x7f0a141a;
    public static int epg_scroll = 0x7f0a1600;

    public static int et_games_search = 0x7f0a0125;

    public static int et_mac = 0x7f0a0126;

    public static int et_otp = 0x7f0a141b;

    public static int et_password = 0x7f0a0127;

    public static int et_recharge_code = 0x7f0a141c;

    public static int et_search = 0x7f0a0128;

    public static int et_user = 0x7f0a0129;

    public static int filter_dynamic_categories = 0x7f0a1710;

    public static int filter_order_az = 0x7f0a1711;

    public static int filter_type_all = 0x7f0a1712;

    public static int filter_type_anime = 0x7f0a1713;

    public static int filter_type_kids = 0x7f0a1714;

    public static int filter_type_movie = 0x7f0a1715;

    public static int filter_type_novelas = 0x7f0a1716;

    public static int filter_type_series = 0x7f0a1717;

    public static int filter_year_2025 = 0x7f0a1718;

    public static int filter_year_2026 = 0x7f0a1719;

    public static int fl_avatar = 0x7f0a1502;

    public static int game_card = 0x7f0a1902;

    public static int fullscreen_player_view = 0x7f0a1618;

    public static int games_content = 0x7f0a0173;

    public static int games_detail_panel = 0x7f0a0174;

    public static int games_grid = 0x7f0a1507;

    public static int games_progress = 0x7f0a0175;

    public static int games_sidebar = 0x7f0a0176;

    public static int grid_live_keyboard = 0x7f0a1801;

    public static int grid_vod_keyboard = 0x7f0a1733;

    public static int guideline_mid = 0x7f0a0180;

    public static int guideline_right = 0x7f0a0181;

    public static int headerLogo = 0x7f0a141d;

    public static int header_kids = 0x7f0a0182;

    public static int header_movies = 0x7f0a0183;

    public static int header_series = 0x7f0a0184;

    public static int itemTvLiveBanner = 0x7f0a1900;

    public static int itemTvTime = 0x7f0a1901;

    public static int item_std_d = 0x7f0a1904;

    public static int item_std_e = 0x7f0a1905;

    public static int item_std_form = 0x7f0a1906;

    public static int item_std_gc = 0x7f0a1907;

    public static int item_std_gp = 0x7f0a1908;

    public static int item_std_j = 0x7f0a1909;

    public static int item_std_logo = 0x7f0a190a;

    public static int item_std_name = 0x7f0a190b;

    public static int item_std_pos = 0x7f0a190c;

    public static int item_std_pts = 0x7f0a190d;

    public static int item_std_sg = 0x7f0a190e;

    public static int item_std_v = 0x7f0a190f;

    public static int iv_anime1 = 0x7f0a019c;

    public static int iv_anime2 = 0x7f0a019d;

    public static int iv_anime3 = 0x7f0a019e;

    public static int iv_anime4 = 0x7f0a019f;

    public static int iv_anime5 = 0x7f0a01a0;

    public static int iv_banner = 0x7f0a01a1;

    public static int iv_bg_wallpaper = 0x7f0a01a2;

    public static int iv_channel_logo = 0x7f0a01a3;

    public static int iv_cinema1 = 0x7f0a01a4;

    public static int iv_cinema2 = 0x7f0a01a5;

    public static int iv_favorite = 0x7f0a01a6;

    public static int iv_game_away = 0x7f0a01a7;

    public static int iv_game_competition = 0x7f0a01a8;

    public static int iv_game_cover = 0x7f0a01a9;

    public static int iv_game_cover_large = 0x7f0a01aa;

    public static int iv_game_home = 0x7f0a01ab;

    public static int iv_generic_content_login = 0x7f0a01ac;

    public static int iv_history = 0x7f0a01ad;

    public static int iv_home_poster = 0x7f0a171d;

    public static int iv_kids_main = 0x7f0a01ae;

    public static int iv_kids_rect1 = 0x7f0a01af;

    public static int iv_kids_rect2 = 0x7f0a01b0;

    public static int iv_kids_small2 = 0x7f0a01b1;

    public static int iv_kids_small3 = 0x7f0a01b2;

    public static int iv_kids_small4 = 0x7f0a01b3;

    public static int iv_kids_small5 = 0x7f0a01b4;

    public static int iv_logo_top = 0x7f0a01b5;

    public static int iv_messages = 0x7f0a01b6;

    public static int iv_modal_poster = 0x7f0a01b7;

    public static int iv_play_icon_center = 0x7f0a01b8;

    public static int iv_player_placeholder = 0x7f0a01b9;

    public static int iv_poster = 0x7f0a01ba;

    public static int iv_poster_item = 0x7f0a01bb;

    public static int iv_profile = 0x7f0a01bc;

    public static int iv_search = 0x7f0a01bd;

    public static int iv_series_banner = 0x7f0a01be;

    public static int iv_series_globoplay = 0x7f0a01bf;

    public static int iv_series_novelas = 0x7f0a01c0;

    public static int iv_settings = 0x7f0a01c1;

    public static int iv_vod_banner = 0x7f0a1729;

    public static int iv_vod_logo = 0x7f0a1704;

    public static int keyboard_grid = 0x7f0a01c4;

    public static int kids_grid = 0x7f0a01c5;

    public static int layout_buttons = 0x7f0a01c8;

    public static int layout_buttons_scroll = 0x7f0a01c9;

    public static int layout_channels_container = 0x7f0a01ca;

    public static int layout_contact_login = 0x7f0a141e;

    public static int layout_episode_item = 0x7f0a01cb;

    public static int layout_filter_type_section = 0x7f0a171a;

    public static int layout_info_container = 0x7f0a01cc;

    public static int layout_mac_login = 0x7f0a01cd;

    public static int layout_recharge_login = 0x7f0a141f;

    public static int layout_series_modal_panel = 0x7f0a1709;

    public static int layout_series_modal_root = 0x7f0a1708;

    public static int layout_top_content = 0x7f0a01ce;

    public static int layout_user_login = 0x7f0a01cf;

    public static int layout_vod_text_info = 0x7f0a1705;

    public static int left_panel = 0x7f0a01d2;

    public static int loading = 0x7f0a01d9;

    public static int login_bg = 0x7f0a01da;

    public static int login_channel_tabs = 0x7f0a1420;

    public static int login_loading_dots = 0x7f0a1421;

    public static int login_logo = 0x7f0a01db;

    public static int login_modal_card = 0x7f0a1422;

    public static int login_progress = 0x7f0a01dc;

    public static int login_root = 0x7f0a01dd;

    public static int login_scroll = 0x7f0a1423;
    public static int ls_back = 0x7f0a1910;

    public static int ls_header = 0x7f0a1911;

    public static int ls_list = 0x7f0a1912;

    public static int ls_sidebar = 0x7f0a1913;

    public static int main_bg = 0x7f0a01df;

    public static int main_content = 0x7f0a01e0;

    public static int main_grid = 0x7f0a01e1;

    public static int main_root = 0x7f0a01e2;

    public static int md_btn_back = 0x7f0a0391;

    public static int md_btn_change = 0x7f0a039b;

    public static int md_btn_full = 0x7f0a039a;

    public static int md_btn_youtube = 0x7f0a03e4;

    public static int md_iv_away = 0x7f0a1914;

    public static int md_iv_home = 0x7f0a1915;

    public static int md_iv_pitch_away_logo = 0x7f0a1916;

    public static int md_iv_pitch_home_logo = 0x7f0a1917;

    public static int md_ov_away_name = 0x7f0a03cd;

    public static int md_ov_away_shield = 0x7f0a1918;

    public static int md_ov_home_name = 0x7f0a03c9;

    public static int md_ov_home_shield = 0x7f0a1919;

    public static int md_ov_score = 0x7f0a191a;

    public static int md_ov_status_label = 0x7f0a191b;

    public static int md_panel_class = 0x7f0a191c;

    public static int md_panel_det = 0x7f0a191d;

    public static int md_panel_esc = 0x7f0a191e;

    public static int md_panel_stat = 0x7f0a191f;

    public static int md_player = 0x7f0a038f;

    public static int md_player_overlay = 0x7f0a1920;

    public static int md_root = 0x7f0a038e;

    public static int md_spinner_channels = 0x7f0a1921;

    public static int md_tab_class = 0x7f0a039f;

    public static int md_tab_det = 0x7f0a1922;

    public static int md_tab_esc = 0x7f0a1923;

    public static int md_tab_stat = 0x7f0a039e;

    public static int md_tv_away = 0x7f0a1924;

    public static int md_tv_datetime = 0x7f0a1925;

    public static int md_tv_esc = 0x7f0a1926;

    public static int md_tv_events = 0x7f0a1927;

    public static int md_tv_home = 0x7f0a1928;

    public static int md_tv_league = 0x7f0a1929;

    public static int md_tv_player_ch = 0x7f0a192a;

    public static int md_tv_status = 0x7f0a192b;

    public static int menu_channel_list = 0x7f0a01fe;

    public static int mini_player_view = 0x7f0a0202;

    public static int modal_details = 0x7f0a0203;

    public static int modal_free_trial = 0x7f0a1424;

    public static int modal_games_webview = 0x7f0a0204;

    public static int modal_generic_login = 0x7f0a0205;

    public static int modal_login_loading = 0x7f0a1425;

    public static int modal_login_otp = 0x7f0a1426;

    public static int modal_synopsis_login = 0x7f0a0206;

    public static int modal_webview_events = 0x7f0a0207;

    public static int movies_grid = 0x7f0a020f;

    public static int notification_badge = 0x7f0a023a;

    public static int overlay_layout = 0x7f0a0253;

    public static int pb_login_loading_bar = 0x7f0a1427;

    public static int pb_mini_loading = 0x7f0a025e;

    public static int pin_1 = 0x7f0a0262;

    public static int pin_2 = 0x7f0a0263;

    public static int pin_3 = 0x7f0a0264;

    public static int pin_4 = 0x7f0a0265;

    public static int pixCopyField = 0x7f0a1428;

    public static int pixOverlay = 0x7f0a1429;

    public static int pixStatus = 0x7f0a142a;

    public static int plansContainer = 0x7f0a142b;

    public static int player_container = 0x7f0a0266;

    public static int player_loading = 0x7f0a0267;

    public static int player_view = 0x7f0a0268;

    public static int portalLead = 0x7f0a142c;

    public static int portalTitle = 0x7f0a142d;

    public static int poster1 = 0x7f0a026c;

    public static int poster2 = 0x7f0a026d;

    public static int poster3 = 0x7f0a026e;

    public static int poster4 = 0x7f0a026f;

    public static int poster5 = 0x7f0a0270;

    public static int poster_image = 0x7f0a0271;

    public static int progress = 0x7f0a142e;

    public static int qrImage = 0x7f0a142f;

    public static int reminder_btn = 0x7f0a1903;

    public static int rv_cast = 0x7f0a1700;

    public static int rv_categories = 0x7f0a0281;

    public static int rv_channels = 0x7f0a0282;

    public static int rv_episodes = 0x7f0a0283;

    public static int rv_filter_results = 0x7f0a171b;

    public static int rv_full_categories = 0x7f0a0284;

    public static int rv_full_channels = 0x7f0a0285;

    public static int rv_game_grid = 0x7f0a0286;

    public static int rv_game_systems = 0x7f0a0287;

    public static int rv_highlights_login = 0x7f0a0288;

    public static int rv_history_content = 0x7f0a0289;

    public static int rv_kids_movies = 0x7f0a028a;

    public static int rv_live_search_results = 0x7f0a1802;

    public static int rv_modal_episodes = 0x7f0a170d;

    public static int rv_modal_seasons = 0x7f0a170c;

    public static int rv_movie_categories = 0x7f0a028b;

    public static int rv_movie_list = 0x7f0a028c;

    public static int rv_search_results = 0x7f0a028d;

    public static int rv_seasons = 0x7f0a028e;

    public static int rv_series_categories_list = 0x7f0a028f;

    public static int rv_series_list = 0x7f0a0290;

    public static int rv_sports_games = 0x7f0a0291;

    public static int rv_sports_modes = 0x7f0a0292;

    public static int rv_suggested = 0x7f0a0293;

    public static int rv_vod_continue = 0x7f0a172a;

    public static int rv_vod_search_results = 0x7f0a1734;

    public static int rv_vod_vertical_posters = 0x7f0a172b;

    public static int series_banner_dots = 0x7f0a02ab;

    public static int series_grid = 0x7f0a02ac;

    public static int sidebar = 0x7f0a02b3;

    public static int sidebar_container = 0x7f0a02b4;

    public static int sidebar_menu = 0x7f0a02b5;

    public static int splash_bg = 0x7f0a02c2;

    public static int splash_loading_dots = 0x7f0a1300;

    public static int splash_logo = 0x7f0a02c3;

    public static int splash_root = 0x7f0a02c4;

    public static int sports_detail_screen = 0x7f0a02c7;

    public static int sports_list_screen = 0x7f0a02c8;

    public static int sports_sidebar = 0x7f0a02c9;

    public static int supportNumber = 0x7f0a1430;

    public static int supportOverlay = 0x7f0a1431;

    public static int supportQr = 0x7f0a1432;

    public static int supportSubtitle = 0x7f0a1433;

    public static int supportTitle = 0x7f0a1434;

    public static int tab_anime = 0x7f0a02e1;

    public static int tab_explore = 0x7f0a02e2;

    public static int tab_football = 0x7f0a1a01;

    public static int tab_games = 0x7f0a02e3;

    public static int tab_highlights = 0x7f0a02e4;

    public static int tab_kids_container = 0x7f0a02e5;

    public static int tab_kids_icon = 0x7f0a02e6;

    public static int tab_live = 0x7f0a02e7;

    public static int tab_mode_contact = 0x7f0a1435;

    public static int tab_mode_contact_wrap = 0x7f0a1436;

    public static int tab_mode_recharge = 0x7f0a1437;

    public static int tab_mode_recharge_wrap = 0x7f0a1438;
    public static int tab_loading_overlay = 0x7f0a1505;

    public static int tab_movies = 0x7f0a02e8;

    public static int tab_series = 0x7f0a02e9;

    public static int tab_sports = 0x7f0a02ea;

    public static int top_bar = 0x7f0a0312;

    public static int top_bar_settings = 0x7f0a0313;

    public static int tv_anime1_title = 0x7f0a0321;

    public static int tv_anime2_title = 0x7f0a0322;

    public static int tv_anime3_title = 0x7f0a0323;

    public static int tv_anime4_title = 0x7f0a0324;

    public static int tv_anime5_title = 0x7f0a0325;

    public static int tv_app_name_top = 0x7f0a0326;

    public static int tv_banner_title = 0x7f0a0327;

    public static int tv_cast = 0x7f0a0328;

    public static int tv_cast_label = 0x7f0a1701;

    public static int tv_category_name = 0x7f0a0329;

    public static int tv_category_path = 0x7f0a032a;

    public static int tv_category_title = 0x7f0a032b;

    public static int tv_channel_action = 0x7f0a032c;

    public static int tv_channel_list_header = 0x7f0a1a02;

    public static int tv_channel_name = 0x7f0a032d;

    public static int tv_channel_number = 0x7f0a032e;

    public static int tv_channel_quality = 0x7f0a1501;

    public static int tv_cinema1_title = 0x7f0a032f;

    public static int tv_cinema2_title = 0x7f0a0330;

    public static int tv_clock = 0x7f0a0331;

    public static int tv_current_badge = 0x7f0a1504;

    public static int tv_current_program = 0x7f0a0332;

    public static int tv_device_limit_message = 0x7f0a1439;

    public static int tv_device_name = 0x7f0a143a;

    public static int tv_dialog_message = 0x7f0a0333;

    public static int tv_dialog_title = 0x7f0a0334;

    public static int tv_director = 0x7f0a0335;

    public static int tv_episode_num = 0x7f0a0336;

    public static int tv_filter_title = 0x7f0a171c;

    public static int tv_free_trial_message = 0x7f0a143b;

    public static int tv_full_clock = 0x7f0a0337;

    public static int tv_full_meta = 0x7f0a0338;

    public static int tv_full_speed = 0x7f0a0339;

    public static int tv_full_synopsis = 0x7f0a033a;

    public static int tv_full_title = 0x7f0a033b;

    public static int tv_game_away = 0x7f0a033c;

    public static int tv_game_channels_count = 0x7f0a033d;

    public static int tv_game_desc_large = 0x7f0a033e;

    public static int tv_game_home = 0x7f0a033f;

    public static int tv_game_league = 0x7f0a0340;

    public static int tv_game_score = 0x7f0a0341;

    public static int tv_game_status = 0x7f0a0342;

    public static int tv_game_system = 0x7f0a0343;

    public static int tv_game_system_large = 0x7f0a0344;

    public static int tv_game_time = 0x7f0a0345;

    public static int tv_game_title = 0x7f0a0346;

    public static int tv_game_title_large = 0x7f0a0347;

    public static int tv_games_status = 0x7f0a0348;

    public static int tv_generic_info_login = 0x7f0a0349;

    public static int tv_generic_title_login = 0x7f0a034a;

    public static int tv_genres_list = 0x7f0a034b;

    public static int tv_home_title = 0x7f0a171e;

    public static int tv_kids_main_title = 0x7f0a034c;

    public static int tv_kids_rect1_title = 0x7f0a034d;

    public static int tv_kids_rect2_title = 0x7f0a034e;

    public static int tv_kids_small2_title = 0x7f0a034f;

    public static int tv_kids_small3_title = 0x7f0a0350;

    public static int tv_kids_small4_title = 0x7f0a0351;

    public static int tv_kids_small5_title = 0x7f0a0352;

    public static int tv_layout = 0x7f0a0353;

    public static int tv_live_search_query = 0x7f0a1803;

    public static int tv_live_search_total = 0x7f0a1804;

    public static int tv_loading_speed = 0x7f0a0354;

    public static int tv_login_loading_message = 0x7f0a143c;

    public static int tv_login_loading_title = 0x7f0a143d;

    public static int tv_login_mac_footer = 0x7f0a143e;

    public static int tv_login_otp_message = 0x7f0a143f;

    public static int tv_modal_cast = 0x7f0a0355;

    public static int tv_modal_genre = 0x7f0a0356;

    public static int tv_modal_overview_login = 0x7f0a0357;

    public static int tv_modal_rating = 0x7f0a0358;

    public static int tv_modal_season_meta = 0x7f0a170b;

    public static int tv_modal_series_title = 0x7f0a170a;

    public static int tv_modal_synopsis = 0x7f0a0359;

    public static int tv_modal_title = 0x7f0a035a;

    public static int tv_modal_title_login = 0x7f0a035b;

    public static int tv_mode_icon = 0x7f0a035c;

    public static int tv_mode_subtitle = 0x7f0a035d;

    public static int tv_mode_title = 0x7f0a035e;

    public static int tv_movie_category_path = 0x7f0a035f;

    public static int tv_movie_overview_banner = 0x7f0a0360;

    public static int tv_movie_title = 0x7f0a0361;

    public static int tv_name = 0x7f0a0362;

    public static int tv_osd_btn_fav = 0x7f0a1601;

    public static int tv_osd_btn_menu = 0x7f0a1602;

    public static int tv_osd_channel_name = 0x7f0a0423;

    public static int tv_osd_channel_num = 0x7f0a1604;

    public static int tv_osd_clock = 0x7f0a0424;

    public static int tv_osd_epg_times_tag = 0x7f0a1606;

    public static int tv_osd_hide_tag = 0x7f0a1607;

    public static int tv_osd_logo = 0x7f0a1608;

    public static int tv_osd_next_line = 0x7f0a1609;

    public static int tv_osd_now_end = 0x7f0a160a;

    public static int tv_osd_now_time = 0x7f0a160b;

    public static int tv_osd_now_title = 0x7f0a160c;

    public static int tv_osd_progress = 0x7f0a160d;

    public static int tv_osd_progress_tag = 0x7f0a160e;

    public static int tv_osd_q_alt = 0x7f0a160f;

    public static int tv_osd_q_fhd = 0x7f0a1610;

    public static int tv_osd_q_hd = 0x7f0a1611;

    public static int tv_osd_q_sd = 0x7f0a1612;

    public static int tv_osd_q_uhd = 0x7f0a1613;

    public static int tv_osd_quality_row = 0x7f0a042a;

    public static int tv_osd_root = 0x7f0a0420;

    public static int tv_osd_variant_tag = 0x7f0a042f;

    public static int tv_page_title = 0x7f0a0363;

    public static int tv_preview_channel_overlay = 0x7f0a1a03;
    public static int tv_player_loading = 0x7f0a1617;

    public static int tv_profile_mac = 0x7f0a0364;

    public static int tv_profile_name = 0x7f0a1503;

    public static int tv_profile_user = 0x7f0a0365;

    public static int tv_program_time = 0x7f0a0366;

    public static int tv_rating = 0x7f0a0367;

    public static int tv_search_header = 0x7f0a0368;

    public static int tv_season_count = 0x7f0a0369;

    public static int tv_season_name = 0x7f0a036a;

    public static int tv_selected_category = 0x7f0a036b;

    public static int tv_series_banner_title = 0x7f0a036c;

    public static int tv_series_category_path = 0x7f0a036d;

    public static int tv_series_globoplay_title = 0x7f0a036e;

    public static int tv_series_novelas_title = 0x7f0a036f;

    public static int tv_smart_mac = 0x7f0a1a04;

    public static int tv_smart_user = 0x7f0a1a05;

    public static int tv_sports_clock = 0x7f0a0370;

    public static int tv_sports_status = 0x7f0a0371;

    public static int tv_sports_subtitle = 0x7f0a0372;

    public static int tv_sports_title = 0x7f0a0373;

    public static int tv_subtitle = 0x7f0a0374;

    public static int tv_suggest_title = 0x7f0a0375;

    public static int tv_synopsis = 0x7f0a0376;

    public static int tv_system_count = 0x7f0a0377;

    public static int tv_system_icon = 0x7f0a0378;

    public static int tv_system_name = 0x7f0a0379;

    public static int tv_tab_loading_message = 0x7f0a1506;

    public static int tv_title = 0x7f0a037a;

    public static int tv_title1 = 0x7f0a037b;

    public static int tv_title2 = 0x7f0a037c;

    public static int tv_title3 = 0x7f0a037d;

    public static int tv_title4 = 0x7f0a037e;

    public static int tv_title5 = 0x7f0a037f;

    public static int tv_total_count = 0x7f0a0380;

    public static int tv_total_results = 0x7f0a0381;

    public static int tv_version = 0x7f0a0382;

    public static int tv_version_code = 0x7f0a0383;

    public static int tv_vod_banner_label = 0x7f0a172c;

    public static int tv_vod_banner_title = 0x7f0a172d;

    public static int tv_vod_continue_title = 0x7f0a172e;

    public static int tv_vod_home_title = 0x7f0a172f;

    public static int tv_vod_search_query = 0x7f0a1735;

    public static int tv_vod_search_total = 0x7f0a1736;

    public static int tv_vod_title = 0x7f0a1706;

    public static int tv_watch_progress = 0x7f0a1702;

    public static int view_tab_contact_indicator = 0x7f0a1440;

    public static int view_tab_recharge_indicator = 0x7f0a1441;

    public static int wv_events_login = 0x7f0a039c;

    public static int wv_games_player = 0x7f0a039d;
  }

  public static final class layout {
    private layout() {}

    public static int activity_all_games_schedule = 0x7f0d1905;

    public static int activity_game_match_details = 0x7f0d1902;

    public static int activity_device_limit = 0x7f0d1400;

    public static int activity_games = 0x7f0d001c;

    public static int activity_history = 0x7f0d001d;

    public static int activity_kids_category = 0x7f0d001e;

    public static int activity_league_standings = 0x7f0d1900;

    public static int activity_login = 0x7f0d001f;

    public static int activity_main = 0x7f0d0020;

    public static int activity_movie_category = 0x7f0d0021;

    public static int activity_movie_details = 0x7f0d0022;

    public static int activity_player = 0x7f0d0023;

    public static int activity_renewal_expired = 0x7f0d1401;

    public static int activity_search = 0x7f0d0024;

    public static int activity_series_category = 0x7f0d0025;

    public static int activity_series_details = 0x7f0d0026;

    public static int activity_settings = 0x7f0d0027;

    public static int activity_splash = 0x7f0d0028;

    public static int activity_sports = 0x7f0d0029;

    public static int activity_synopsis_full = 0x7f0d002a;

    public static int activity_theme_classic = 0x7f0d1a00;

    public static int activity_tv_player = 0x7f0d002b;

    public static int activity_unitv_live_search = 0x7f0d1800;

    public static int activity_unitv_smart_tv_list = 0x7f0d1a01;

    public static int activity_unitv_vod_filter = 0x7f0d1701;

    public static int activity_unitv_vod_home = 0x7f0d1702;

    public static int activity_unitv_vod_search = 0x7f0d1703;

    public static int dialog_series_seasons = 0x7f0d1700;

    public static int item_category = 0x7f0d0048;

    public static int item_channel = 0x7f0d0049;

    public static int item_channel_grid = 0x7f0d004a;

    public static int item_device_limit = 0x7f0d1402;

    public static int item_episode = 0x7f0d004b;

    public static int item_game_card = 0x7f0d004c;

    public static int item_game_system = 0x7f0d004d;

    public static int item_gift_card_plan = 0x7f0d1403;

    public static int item_kids_movie = 0x7f0d004e;

    public static int item_md_bench_chip = 0x7f0d1904;

    public static int item_md_timeline_row = 0x7f0d1903;

    public static int item_movie_poster_login = 0x7f0d004f;

    public static int item_poster_grid = 0x7f0d0050;

    public static int item_profile_netflix_tile = 0x7f0d1500;

    public static int item_retro_game = 0x7f0d1a10;

    public static int item_season = 0x7f0d0051;

    public static int item_sports_channel = 0x7f0d0052;

    public static int item_sports_game = 0x7f0d0053;

    public static int item_sports_mode = 0x7f0d0054;

    public static int item_standing_row = 0x7f0d1901;

    public static int item_suggested_movie = 0x7f0d0055;

    public static int item_unitv_vod_home_category = 0x7f0d1704;

    public static int item_unitv_vod_home_poster = 0x7f0d1705;

    public static int layout_anime_grid = 0x7f0d0056;

    public static int layout_dialog_message = 0x7f0d0057;

    public static int layout_kids_grid = 0x7f0d0058;

    public static int layout_movies_grid = 0x7f0d0059;

    public static int layout_parental_control = 0x7f0d005a;

    public static int layout_profile_dialog = 0x7f0d005b;

    public static int layout_series_grid = 0x7f0d005c;
    public static int layout_tv_osd = 0x7f0d00ab;

  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;

    public static int leia_mais = 0x7f11006a;

    public static int recomendados_para_voce = 0x7f1100db;

    public static int track_picker_audio_default = 0x7f111700;

    public static int track_picker_audio_title = 0x7f111701;

    public static int track_picker_load_first = 0x7f111702;

    public static int track_picker_no_tracks = 0x7f111703;

    public static int track_picker_player_unavailable = 0x7f111704;

    public static int track_picker_quality_default = 0x7f111705;

    public static int track_picker_quality_title = 0x7f111706;
  }

  public static final class style {
    private style() {}

    public static int CategoryItem = 0x7f120125;

    public static int CategoryItemActive = 0x7f120126;

    public static int KeyBtn = 0x7f120147;

    public static int KeyIconBtn = 0x7f120148;

    public static int SeriesActionButton = 0x7f120182;

    public static int Theme_UnitVPro = 0x7f1202e2;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;
  }
}
