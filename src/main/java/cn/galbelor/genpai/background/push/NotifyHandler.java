/*
 * Parses the JSON notification list of a push and stores each entry locally. handlePushList reads
 * the owner from "mid", picks a time for each item and routes by the item's data "type": follows
 * go to the fans table through FansDatabase, comment and reply notices to LikeDao, and mention and
 * feed notices to the follow table through FollowDatabase. Every handler builds a record holding
 * the one sender from the item's "member" object and returns early when that object is absent.
 * Items whose type matches no branch are skipped without a log.
 */
package cn.galbelor.genpai.background.push;

import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.push.store.FansDatabase;
import cn.galbelor.genpai.background.push.store.FollowDatabase;
import cn.galbelor.genpai.background.push.store.LikeDao;
import cn.galbelor.genpai.background.push.data.model.LikeRecord;
import cn.galbelor.genpai.background.push.data.model.Notify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 通知处理器
 */

class NotifyHandler {

    private static final Logger logger = Logger.getLogger("NotifyHandler");

    /**
     *  处理通知消息
     * @param json  推送消息的JSON内容
     */
    static void handlePushList(String json) {
        JSONObject message = JSON.parseObject(json);
        final JSONArray datas = message.getJSONArray("list");
        // A missing or empty "list" only logs an error and the whole message is skipped.
        if (datas != null && !datas.isEmpty()) {
            // getLongValue gives 0 when "mid" is absent, so such records are stored under owner 0.
            long owner = message.getLongValue("mid");
            for (int i = 0; i < datas.size(); ++i) {
                JSONObject item = datas.getJSONObject(i);
                JSONObject data = item.getJSONObject("data");
                int msgType = data.getIntValue("type");
                // Times stay in seconds: without "ct" the current time is used, e.g. 5000 ms
                // becomes 5.
                long time = data.containsKey("ct") ? data.getLongValue("ct") : System.currentTimeMillis() / 1000;
                if (msgType == 11) {
                    handleFollow(time, owner, data);
                } else if (msgType == 14) {
                    handleCommentNotice(time, owner, data);
                } else if (msgType == 15) {
                    handleReplyNotice(time, owner, data);
                } else if(msgType == 16) {
                    handleMentionNotice(time, owner, data);
                }else if(msgType == 40){
                    handleFeedNotice(time,owner,data);
                }
            }

        } else {
            logger.error("empty push list");
        }
    }

    static void handleFollow(long time, long owner, JSONObject data) {
        JSONObject member = data.getJSONObject("member");
        if (member == null) {
            logger.error("member为null");
            return;
        }
        long user_id = member.getLong("id");
        // An id of 0 is rejected so no fans row is keyed to user 0.
        if (0 == user_id) {
            logger.error("member的id为0");
            return;
        }
        int atted = data.getIntValue("atted");
        // The notice is stored unread with the raw member JSON; upsertFans overwrites an existing
        // row for the same user and owner, so a repeat follow turns unread again.
        FansDatabase.upsertFans(new Notify.NotifyBuilder().setUserId(user_id).setRead(false).setMember(member).setTime(time).setOwner(owner).build());
    }

    static void handleCommentNotice(long time, long owner, JSONObject data) {
        long vid = data.getLongValue("pid");
        JSONObject reviewJson = data.getJSONObject("review");
        // Without a "review" object the last reply id is 0.
        long last_rid = reviewJson != null ? reviewJson.getLongValue("id") : 0;
        long imgId = data.getLongValue("imgid");
        JSONObject memberJson = data.getJSONObject("member");
        if (memberJson == null) {
            return;
        }
        // The member JSON is serialized again and parsed into MemberInfo so the record carries a
        // typed list holding exactly this sender.
        MemberInfo memberInfo = JSON.parseObject(memberJson.toString(), MemberInfo.class);
        List<MemberInfo> list = new ArrayList<>();
        list.add(memberInfo);
        // Comment notices are keyed by the "pid" value and marked as main records.
        LikeRecord likeRecord = new LikeRecord.LikeRecordBuilder().setImgId(imgId).setMain(true).setVid(vid).
                setLastRid(last_rid).setMembers(list).setOwner(owner).setUpdateTime(time).build();
        LikeDao.save(likeRecord);
    }

    static void handleReplyNotice(long time, long owner, JSONObject data) {
        long last_rid = data.getLongValue("rid");
        JSONObject reviewJson = data.getJSONObject("review");
        JSONArray jsonArray;
        // The image id comes from the first entry of review.imgs and is 0 when review or imgs is
        // missing or imgs is empty.
        long imgId = reviewJson != null && (jsonArray = reviewJson.getJSONArray("imgs")) != null && !jsonArray.isEmpty() ? jsonArray.getJSONObject(0).getLongValue("id") : 0;
        JSONObject memberJson = data.getJSONObject("member");
        if (memberJson == null) {
            return;
        }
        MemberInfo memberInfo = JSON.parseObject(memberJson.toString(), MemberInfo.class);
        List<MemberInfo> list = new ArrayList<>();
        list.add(memberInfo);
        // For replies the "rid" value fills the vid field and isMain is false, so the record is
        // keyed by the reply rather than by "pid".
        LikeRecord likeRecord = new LikeRecord.LikeRecordBuilder().setImgId(imgId).setMain(false).setVid(last_rid)
                .setMembers(list).setOwner(owner).setUpdateTime(time).build();
        LikeDao.save(likeRecord);
    }

    static void handleMentionNotice(long time, long owner, JSONObject data){
        long vid = data.getLongValue("pid");
        JSONObject reviewJson = data.getJSONObject("review");
        long last_rid = reviewJson != null ? reviewJson.getLongValue("id") : 0;
        long imgId = data.getLongValue("imgid");
        JSONObject memberJson = data.getJSONObject("member");
        if (memberJson == null) {
            return;
        }
        MemberInfo memberInfo = JSON.parseObject(memberJson.toString(), MemberInfo.class);
        List<MemberInfo> list = new ArrayList<>();
        list.add(memberInfo);
        LikeRecord likeRecord = new LikeRecord.LikeRecordBuilder().setImgId(imgId).setMain(true).setVid(vid).
                setLastRid(last_rid).setMembers(list).setOwner(owner).setUpdateTime(time).build();
        // Mentions go to FollowDatabase, where an unread row with the same vid absorbs this sender
        // instead of a new row being added.
        FollowDatabase.upsertFollow(likeRecord);
    }

    static void handleFeedNotice(long time,long owner,JSONObject data){
        long vid = data.getLongValue("pid");
        long imgId = data.getLongValue("imgid");
        JSONObject reviewJson = data.getJSONObject("review");
        long rId = reviewJson != null ? reviewJson.getLongValue("id") : 0;

        JSONObject memberJson = data.getJSONObject("member");
        if (memberJson == null) {
            return;
        }
        MemberInfo memberInfo = JSON.parseObject(memberJson.toString(), MemberInfo.class);
        List<MemberInfo> list = new ArrayList<>();
        list.add(memberInfo);
        LikeRecord likeRecord = new LikeRecord.LikeRecordBuilder().setImgId(imgId).setMain(true).setVid(vid).
                setLastRid(rId).setMembers(list).setOwner(owner).setUpdateTime(time).build();
        // Feed notices are built like mentions and merge into the same msg_follow rows, so a
        // mention and a feed notice for one "pid" share a row while it is unread.
        FollowDatabase.upsertFollow(likeRecord);

    }

}
