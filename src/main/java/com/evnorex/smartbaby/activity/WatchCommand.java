package com.evnorex.smartbaby.activity;

import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.evnorex.smartbaby.SmartBabyApplication;
import com.evnorex.smartbaby.command.CommandHttpRequest;
import com.evnorex.smartbaby.command.OnCommandResponseListener;
import com.evnorex.smartbaby.model.bean.Child;
import com.evnorex.smartbaby.util.PreferenceUtils;
import com.evnorex.smartbaby.util.StringUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchCommand {

    public void changePassword(String oldPassword, String newPassword, final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();

        Map<String, Object> root = new HashMap<String, Object>();
        root.put("cmd", "pwd_set");

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("oldpwd", oldPassword.toString());
        data.put("newpwd", newPassword);

        root.put("data", new JSONObject(data));

        params.put("data", new JSONObject(root).toString());

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    if (response.getString("code").equals("0")) {
                        Toast.makeText(SmartBabyApplication.getInstance(), "密码更改成功", Toast.LENGTH_LONG).show();
                        listener.onCommandSuccess();
                    } else {
                        Toast.makeText(SmartBabyApplication.getInstance(), "密码更改失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "更改密码失败", Toast.LENGTH_LONG).show();
            }
        });
    }



    //设置响铃
    public void setFindDevice(String phone, final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"dev_find\",\"data\": {\"phone\": " + phone + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    if (response.getString("code").equals("0")) {
                        Toast.makeText(SmartBabyApplication.getInstance(), "响铃成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SmartBabyApplication.getInstance(), "响铃失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "响铃失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setShutDownPhone(String phone, int action, final String[] cmdName ) {
        Map<String, String> params = new HashMap<String, String>();

        String action_detail = ",\"action\" : "+action;

        params.put("data", "{\"cmd\": \"dev_switch\",\"data\": {\"phone\": " + phone + action_detail + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    if (response.getString("code").equals("0")) {
                        Toast.makeText(SmartBabyApplication.getInstance(), cmdName[action]+"命令执行成功！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SmartBabyApplication.getInstance(), cmdName[action]+"命令执行失败！", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SmartBabyApplication.getInstance(), cmdName[action]+"命令执行失败！", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), cmdName[action]+"命令执行失败！", Toast.LENGTH_LONG).show();
            }
        });
    }

    //设置白名单
    public void setNormalPhone(String phone, String normalPhones, final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"normalphone_set\",\"data\": {\"phone\": " + phone + ",\"normalphones\": " + normalPhones + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    if (response.getString("code").equals("0")) {
                        Toast.makeText(SmartBabyApplication.getInstance(), "白名单号码设置成功", Toast.LENGTH_SHORT).show();
                        Child currentChild = SmartBabyApplication.getInstance().getCurrentChild();
                        currentChild.setNormalphones(normalPhones);
                        Dao<Child, String> childDao = SmartBabyApplication.getInstance().getHelper().getChildDataDao();
                        childDao.update(currentChild);
                        listener.onCommandSuccess();
                    } else {
                        listener.onCommandFailure();
                    }
                } catch (Exception e) {
                    listener.onCommandFailure();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "白名单号码设置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setFamilyPhone(String phone, String familyPhones, final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"familyphone_set\",\"data\": {\"phone\": " + phone + ",\"familyphones\": " + familyPhones + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    if (response.getString("code").equals("0")) {
                        Toast.makeText(SmartBabyApplication.getInstance(), "监护人号码设置成功", Toast.LENGTH_SHORT).show();
                        Child currentChild = SmartBabyApplication.getInstance().getCurrentChild();
                        currentChild.setFamily(familyPhones);
                        Dao<Child, String> childDao = SmartBabyApplication.getInstance().getHelper().getChildDataDao();
                        childDao.update(currentChild);
                        listener.onCommandSuccess();
                    } else {
                        listener.onCommandFailure();
                    }
                } catch (Exception e) {
                    listener.onCommandFailure();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "监护人号码设置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //设置工作模式
    public void setWorkModel(String phone, String model, final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"workmode_set\",\"data\": {\"phone\": " + phone + ",\"mode\": " + model + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    if (response.getString("code").equals("0")) {
                        Toast.makeText(SmartBabyApplication.getInstance(), "工作模式设置成功", Toast.LENGTH_SHORT).show();
                        listener.onCommandSuccess();
                    } else {
                        Toast.makeText(SmartBabyApplication.getInstance(), "工作模式设置失败", Toast.LENGTH_SHORT).show();
                        listener.onCommandFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onCommandFailure();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "工作模式设置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setPedometer(String phone, int flag, final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"pedometer_set\",\"data\": {\"phone\": " + phone + ",\"flag\": " + flag + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    if (response.getString("code").equals("0")) {
                        Toast.makeText(SmartBabyApplication.getInstance(), "记步设置成功", Toast.LENGTH_SHORT).show();
                        listener.onCommandSuccess();
                    } else {
                        Toast.makeText(SmartBabyApplication.getInstance(), "记步设置失败", Toast.LENGTH_SHORT).show();
                        listener.onCommandFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onCommandFailure();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "记步设置失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setGroupRemoveuser(String groupID, String phone, final CommandListener listener) {

    }
    //设置和清除所有的宝贝信息
    public void setBabyinfo(String user , final CommandListener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("data", "{\"cmd\": \"babyinfo_get\",\"data\": {\"phone\": [" + user+"]}}");
        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) {
                try {
                    JSONArray resposeBabyarray = response.getJSONArray("data");

                    if(resposeBabyarray.length()>0){
                        //获取DataDao

                        try {
                            Dao<Child, String> childDao = SmartBabyApplication.getInstance().getHelper().getChildDataDao();
                            List<Child> babyList = childDao.queryForAll();
                            childDao.delete(babyList);
                        } catch (Exception e) {
                            Log.e("drop_group", "drop_group_table_error");
                        }
                    }

                    Log.e("babydeleteCommand", ""+resposeBabyarray.length());

                    for (int i = 0; i < resposeBabyarray.length(); i++) {
                        JSONObject item = resposeBabyarray.getJSONObject(i);
                        Child child = new Child();
                        child.setPhone(item.getString("phone"));
                        child.setMobile(item.getString("mobile"));
                        child.setBirthday(item.getString("birthday"));
                        child.setName(item.getString("name"));
                        child.setSex(item.getString("sex"));
                        child.setWeight(item.getString("weight"));
                        child.setHeight(item.getString("height"));
                        child.setSerial(item.getString("sn"));
                        child.setGrade(item.getString("class"));
                        child.setQRCode(item.getString("imei") + item.getString("imsi"));
                        child.setBleMac(item.getString("mac"));

                        try {
                            Dao<Child, String> childDao = SmartBabyApplication.getInstance().getHelper().getChildDataDao();
                            if (!childDao.idExists(child.getPhone())) {
                                childDao.create(child);
                            }
                        }catch(SQLException e){
                            listener.onCommandFailure();
                            return;
                        }catch(Exception e){
                            Log.e("childDao.idExists()", "childDao.idExists(currentChild.getPhone())");
                        }
                    }

                    listener.onCommandSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onCommandFailure();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "宝贝信息下载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //上传、设置目标步数
    public void setSetpsTarget(final String phone, final String steps) {

        int stepsInt = 0;
        try{
            stepsInt = StringUtils.stringToint(steps);
        }catch(Exception e){
            Toast.makeText(SmartBabyApplication.getInstance(), "计步格式设置错误！", Toast.LENGTH_SHORT).show();
            return;
        }


        if(stepsInt>65535 || stepsInt<0){
            Toast.makeText(SmartBabyApplication.getInstance(), "计步数不能小于0步或大于65535步！", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"steps_target\",\"data\": {\"phone\":" + phone + ", \"steps\":" + steps + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) throws JSONException {
                if(response.getString("code").equals("0")){
                    PreferenceUtils.saveStepsNum(SmartBabyApplication.getInstance(), phone, Integer.parseInt(steps));
                    Toast.makeText(SmartBabyApplication.getInstance(), "记步设置成功!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SmartBabyApplication.getInstance(), "记步设置失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "记步设置失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //从手表读取目标步数
    public void getSetpsTarget(final String phone){

        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"steps_target_get\",\"data\": {\"phone\":" + phone + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) throws JSONException {

                JSONObject data = response.getJSONObject("data");

                PreferenceUtils.saveStepsNum(SmartBabyApplication.getInstance(), phone, data.getInt("steps"));
            }

            @Override
            public void onError(String erroMessage) {
            }
        });
    }


    //获取步数信息
    public void stepsQuery(final String phone, OnCommandResponseListener onResponseListener){
        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"steps_query\",\"data\": {\"phone\":" + phone + "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params,onResponseListener);
    }

   //设置闹铃
    public void setAlarm(String phone,int year, int month, int day,int hour,int minute) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"alarm_set\"," +
                "\"data\": {" +
                "\"phone\":"+phone+"," +
                "\"time\":{" +
                "\"year\" : "+year+"," +
                "\"month\" : "+(month+1)+"," +
                "\"day\" : "+day+"," +
                "\"hour\" : "+hour+"," +
                "\"minute\" : "+minute+"," +
                "\"sec\"  : 0"+
                "}}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) throws JSONException {

              if(response.getString("code").equals("0")){
                  Toast.makeText(SmartBabyApplication.getInstance(), "闹钟设置成功!", Toast.LENGTH_SHORT).show();
              } else {
                  Toast.makeText(SmartBabyApplication.getInstance(), "闹钟设置失败!", Toast.LENGTH_SHORT).show();
              }

            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "闹钟设置失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //设置远程监听
    public void setDevMonitor(final String phone ,int monitorState) {

        String callId = PreferenceUtils.getRememberUsername(SmartBabyApplication.getInstance());

        String phoneID = "\"phone\": "+phone+",";
        String mode = "\"type\" : "+monitorState+",";
        String callUser = "\"call\" : "+callId;

        Map<String, String> params = new HashMap<String, String>();

        params.put("data", "{\"cmd\": \"dev_monitor\"," +
                "\"data\": {" +
                phoneID+
                mode+
                callUser+
                "}}");

        CommandHttpRequest.sendRequest("http://203.0.113.1:5888/appop", params, new OnCommandResponseListener() {
            @Override
            public void onSuceess(JSONObject response) throws JSONException {

                if(response.getString("code").equals("0")){
                    Toast.makeText(SmartBabyApplication.getInstance(), "监听设置成功!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SmartBabyApplication.getInstance(), "监听设置失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String erroMessage) {
                Toast.makeText(SmartBabyApplication.getInstance(), "监听设置失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }


    public interface CommandListener {
        public void onCommandSuccess();
        public void onCommandFailure();
    }
}
