package com.dalmenix.app.data.entity.retrofit;

import java.util.List;

/**
 * Texts to send as SMS to the given numbers; code is derived from a number and the text.
 */
public class SmsShareInfo {
    private List<String> numbers;
    private String text;
    private String code;

    public SmsShareInfo() {
    }

    public SmsShareInfo(List<String> numbers, String text, String code) {
        this.numbers = numbers;
        this.text = text;
        this.code = code;
    }

    public List<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
