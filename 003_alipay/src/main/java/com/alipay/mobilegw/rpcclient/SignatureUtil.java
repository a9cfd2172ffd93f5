/*
 * Builds the plain string to be signed: it sorts the pairs by name in place, so the caller's list
 * is reordered, puts the key first and joins each name=value with &.
 */
package com.alipay.mobilegw.rpcclient;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

public class SignatureUtil {
	
	/**
	 * <pre>
	 * 拼接待签名的参数字符串
	 * 组装的方式为：
	 * 	  对parameters按照key进行排序，然后将privateKey放在第一个，并且用&进行分割各个参数
	 * 比如privateKey="test_secret_key-;-"; parameters=["key1=3", "key2=4"]
	 * 则按照key的顺序进行排序，那么组成的排序后的字符串为：test_secret_key-;-&key1=3&key2=4
	 * 
	 * </pre>
	 */
	public static String doSginParameters(List<NameValuePair> parameters, String privateKey) {
		   // 对参数按照参数的名称进行排序
		   Collections.sort(parameters, new Comparator<NameValuePair>() {
			   @Override
			   public int compare(NameValuePair o1, NameValuePair o2) {
				   // String.compareTo is case-sensitive, so uppercase names sort before lowercase
				   // ones, and a null name throws.
				   return o1.getName().compareTo(o2.getName());
			   }
		   });
		   
		   // 参数之间按照&的方式进行分割
		   StringBuilder content = new StringBuilder();
		   
		   // 拼接签名秘钥
		   content.append(privateKey);
		   
		   String key, value;
		   for (NameValuePair nameValuePair : parameters) {
			   key = nameValuePair.getName();
			   value = nameValuePair.getValue();
			   // Values are appended unescaped and a null value becomes "null", so pairs b=2 and
			   // a=1 with key k give k&a=1&b=2.
			   content.append("&" + key + "=" + value);
		   }
		   return content.toString();
	}
}
