package com.dalsavel.prestamo;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034199;
        public static int purple_500 = 2131034200;
        public static int purple_700 = 2131034201;
        public static int teal_200 = 2131034214;
        public static int teal_700 = 2131034215;
        public static int white = 2131034220;
        private color() {}
    }

    public static final class drawable {
        public static int ic_aviso_cerrar = 2131165293;
        public static int ic_aviso_check = 2131165294;
        public static int ic_aviso_dinero = 2131165295;
        public static int ic_aviso_enviar = 2131165296;
        public static int ic_aviso_estrella = 2131165297;
        public static int ic_launcher_background = 2131165304;
        public static int ic_launcher_foreground = 2131165305;
        public static int icono_rol = 2131165306;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class style {
        public static int Theme_Prestamo = 2131624206;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131755011;
        public static int backup_rules = 2131755009;
        public static int data_extraction_rules = 2131755010;
        public static int archivos_compartidos = 2131755008;
        private xml() {}
    }
}
