package com.galrelia.smarthome.service.mqtt;

import java.util.ArrayList;
import java.util.List;

/**
 * This is class check dựa vào tranCode từ server nếu có thì lấy giá trị gán
 */
public class TrancodeEnvironmentSensor {
  private String mTranCodeFromServer;
  private List<String> mListTranCodeFromMQTTLocal;
  private static volatile TrancodeEnvironmentSensor mInstance;

  // Hàm khởi tạo
  public TrancodeEnvironmentSensor() {
    mTranCodeFromServer = "";
    mListTranCodeFromMQTTLocal = new ArrayList<>();
  }

  // Hàm getInstance
  public static TrancodeEnvironmentSensor getInstance() {
    if (mInstance == null) {
      synchronized (TrancodeEnvironmentSensor.class) {
        if (mInstance == null) {
          mInstance = new TrancodeEnvironmentSensor();
        }
      }
    }
    return mInstance;
  }

  // Thêm TrancodeFromMQTTLocal vào list
  public void addTranCodeFromMQTTLocalToList(String tranCodeFromMQTTLocal) {
    if (!mListTranCodeFromMQTTLocal.contains(tranCodeFromMQTTLocal)) {
      mListTranCodeFromMQTTLocal.add(tranCodeFromMQTTLocal);
    }
  }

  // check trancode từ server có tồn tại trong trancode từ MQTT local hay không
  public boolean isExistTrancodeServerInMQTTLocal() {
    if (mListTranCodeFromMQTTLocal == null) return false;
    return mListTranCodeFromMQTTLocal.contains(mTranCodeFromServer);
  }

  // thiết lập trancode từ server
  public void setTrancodeFromServer(String trancode) {
    mTranCodeFromServer = trancode;
  }

  // getter trancode từ server
  public String getTranCodeFromServer() {
    return mTranCodeFromServer;
  }

  // get list trancode từ mqtt local
  public List<String> getListTranCodeFromMQTTLocal() {
    return mListTranCodeFromMQTTLocal;
  }

  // reset
  public void reset() {
    mTranCodeFromServer = "";
    mListTranCodeFromMQTTLocal.clear();
  }
}
