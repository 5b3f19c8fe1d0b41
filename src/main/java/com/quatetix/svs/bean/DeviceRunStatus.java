/*
 * Plain holder for eight ints, with one getter and one setter each and no checks; toString prints
 * six of them.
 */
package com.quatetix.svs.bean;

/**
 * The server's run status: the eight ints of its reply, in order.
 */
public class DeviceRunStatus {
  private int onBoot;
  private int service;
  private int conCurrency;
  private int memTotal;
  private int memFree;
  private int cpu;
  /**
   * reserve1 and reserve2 are stored and returned like the rest but are left out of toString.
   */
  private int reserve1;
  private int reserve2;

  public int getOnBoot() { return onBoot; }
  public void setOnBoot(int onBoot) { this.onBoot = onBoot; }
  public int getService() { return service; }
  public void setService(int service) { this.service = service; }
  public int getConCurrency() { return conCurrency; }
  public void setConCurrency(int conCurrency) { this.conCurrency = conCurrency; }
  public int getMemTotal() { return memTotal; }
  public void setMemTotal(int memTotal) { this.memTotal = memTotal; }
  public int getMemFree() { return memFree; }
  public void setMemFree(int memFree) { this.memFree = memFree; }
  public int getCpu() { return cpu; }
  public void setCpu(int cpu) { this.cpu = cpu; }
  public int getReserve1() { return reserve1; }
  public void setReserve1(int reserve1) { this.reserve1 = reserve1; }
  public int getReserve2() { return reserve2; }
  public void setReserve2(int reserve2) { this.reserve2 = reserve2; }

  @Override
  public String toString() {
    // Fields appear in declaration order; a field never set prints 0, the int default.
    return "DeviceRunStatus[onBoot=" + onBoot + ", service=" + service + ", conCurrency=" + conCurrency
        + ", memTotal=" + memTotal + ", memFree=" + memFree + ", cpu=" + cpu + "]";
  }
}
