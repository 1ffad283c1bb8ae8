package br.com.calretec.device;

public interface InfoSource {
    String getInfo();
}
