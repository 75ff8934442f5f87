/*
 * Holds one scanned device entry: a Bluetooth name and address, a byte array, a signal strength, a
 * plate string, an image resource int, an ein string and a key id. The class has only getters and
 * setters over these fields. The byte array starts as 16 zero bytes. It is replaced by whatever
 * array the full constructor or setcpyte receives.
 */
package com.welvilin;

public class Tb_info {
    /**
     * Only objects built with the no-arg constructor keep this 16-byte zero array; the full
     * constructor overwrites it with the caller's array, whatever its length, or null.
     */
    private byte[] cpyte = new byte[16];//广播MAC
    private String ble_name;
    private int car_image;//图片资源
    private String car_number;//车牌
    private String ble_addr;//设备地址
    private String keyid;//遥控器
    private int rssi;
    private String ein;

    public Tb_info() {

    }


    /**
     * The byte array argument is stored without copying, so later writes to it by the caller show
     * through getcpyte.
     */
    public Tb_info(String ble_name,String ble_addr, byte[] addr,int rssi,String car_number,int car_image,String ein,String keyid) {
        this.ble_name = ble_name;
        this.ble_addr = ble_addr;
        this.cpyte = addr;
        this.rssi=rssi;
        this.car_number=car_number;
        this.car_image=car_image;
        this.ein=ein;
        this.keyid=keyid;
    }

    /**
     * getname and setname read and write ble_name; getaddr and setaddr below do the same for
     * ble_addr.
     */
    public String getname() {
        return ble_name;
    }
    public  void setname(String ble_name) {
        this.ble_name = ble_name;
    }

    public String getaddr() {
        return ble_addr;
    }

    public  void setaddr(String ble_addr) {
        this.ble_addr = ble_addr;
    }

    /**
     * Returns the held array itself, so writing into the result changes this object's data.
     */
    public byte[] getcpyte() {
        return cpyte;
    }
    public  void setcpyte(byte[] addr){this.cpyte = addr;}

    public String getein() {
        return ein;
    }
    public  void setein(String ein){this.ein = ein;}

    public  int getrssi(){return rssi;}
    public  void setrssi(int rssi){this.rssi=rssi;}
    public  void setcar_number(String car_number){this.car_number=car_number;}
    public  String getcar_number(){return car_number;}
    public  void setcar_image(int car_image){this.car_image=car_image;}
    public  int getcar_image(){return car_image;}
    public  String getkeyid(){
        return keyid;
    }
    public  void setkeyid(String keyid){this.keyid=keyid;}
}
