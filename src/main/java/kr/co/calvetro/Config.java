package kr.co.calvetro;

public class Config {

    // app-level 필수 ******************* 사이트에 따라 변경 설정
    static final String SITE_DOMAIN = "app.example/nea";  // (뒤에 슬래시 없게) 최종 서비스하는 도메인
    static final String SITE_CODE = "CALVETRO";          //Built 할 사이트 명
    static final String NOTI_CHANNEL_ID = "CALVETRO 알림";            //php 사이트 명으로 변경
    static final String NOTI_CHANNEL_DESC = "CALVETRO 알림이";        //php 사이트 명으로 변경
    static final Boolean USE_LOCAL_WEBVIEW = true;      //true - 로그인 후 앱 내 웹뷰로 보여줌, false - 외부 브라우저로 서버 화면을 보여줌


    // 기본 설정
    static final String DEFAULT_GOURL = "/include/dashboard.php";

    static final String NEA_AES_KEY = "YOUR_AES_KEY_16B";   //NEA 와 연동하는 AES 암호화 KEY, 사이트에 따라 설정
    static final String NEA_AES_IV = "YOUR_AES_IV_16B_";    //NEA 와 연동하는 AES 암호화에 필요한 IV 값


    static final String LOGIN_RESULT_MESSAGE_ACTION = "package kr.co.calvetro.LOGIN_RESULT_MESSAGE";
    static final String LOGIN_MESSAGE = "login_message";

}
