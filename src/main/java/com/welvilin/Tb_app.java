/*
 * Holds one app configuration record: password settings, a Bluetooth address, a remote key id,
 * volume, background music and a byte array. The class has no logic. Each setter overwrites its
 * field, and each getter returns it unchanged. The byte array is kept and returned by reference,
 * so the caller and this object share one array.
 */
package com.welvilin;

public class Tb_app {
    private String password;//遥控器验证密码
    private int autoEn;//免密码配置int
    private int passwordEn;//密码使能
    private String bleaddr;//蓝牙
    private String keyid;//遥控器
    private int volume;
    private int background;//背景音乐开关
    /**
     * The same array object passed to the constructor or setobyte is the one getobyte returns, so
     * changes to it by any holder are seen by all.
     */
    private byte[] obyte;


    /**
     * Leaves the String and array fields null and the int fields zero until the setters are
     * called.
     */
    public Tb_app() {

    }


    /**
     * Arguments are taken with background before volume, unlike the field order; both are int, so
     * swapped arguments compile and silently exchange the two settings.
     */
    public Tb_app(String password,int autoEn,int passwordEn,String bleaddr,String keyid,int background,int volume,byte[] obyte) {
        this.password=password;
        this.autoEn=autoEn;
        this.passwordEn=passwordEn;
        this.bleaddr=bleaddr;
        this.keyid=keyid;
        this.background=background;
        this.volume=volume;
        this.obyte=obyte;
    }

    public byte[] getobyte(){return obyte;}
    public void setobyte(byte[] obyte){this.obyte=obyte;}
    public int getvolume(){return volume;}
    public void setvolume(int volume){this.volume=volume;}
    public  String getPassword(){
        return password;
    }
    public  void setPassword(String password){
        this.password=password;
    }

    public  int getautoEn(){ return autoEn; }
    public  void setbackground(int background){
        this.background=background;
    }
    public  int getbackground(){ return background; }
    public  void setautoEn(int autoEn){this.autoEn=autoEn;}
    public  int getpasswordEn(){ return passwordEn; }
    public  void setpasswordEn(int passwordEn){ this.passwordEn=passwordEn; }
    public  String getbleaddr(){
        return bleaddr;
    }
    public  void setbleaddr(String bleaddr){
        this.bleaddr=bleaddr;
    }
    public  String getkeyid(){
        return keyid;
    }
    public  void setkeyid(String keyid){this.keyid=keyid;}

}
