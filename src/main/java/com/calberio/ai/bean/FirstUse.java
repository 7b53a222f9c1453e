package com.calberio.ai.bean;

/**
 * Every flag starts true; each field comment names the first-time event it tracks. userId starts
 * at 0.
 */
public class FirstUse {

    public boolean firstDaily = true;//第一次进入日常
    public boolean firstDiary = true;//第一次进入成长(日记)
    public boolean firstAgenda = true;//第一次进入成长(日程)
    public boolean firstMyAccount = true;//第一次进入我的钱包
    public boolean firstLimit = true;//第一次进入成长(限时)
    public boolean teacherAtte = true;//第一次提示老师签到
    public boolean firstCommunity = true;//第一次进入社区
    public boolean firstAddCart=true;//第一次加入购物车
    public boolean firstPayment=true;//第一次购买
    public boolean firstCouponQr=true;//第一次二维码
    public boolean firstCommunityPush=true;//第一次社区回复
    public boolean firstShare=true;//第一次分享
    public boolean firstIm=true;//第一次聊天
    public boolean firstDiaryAdd=true;//第一次日记新增
    public boolean firstDiaryReply=true;//第一次日记回复
    public boolean firstCommunityComment=true;//第一次社区评论
    public boolean firstVodComment=true;//第一次视频评论
    public boolean firstLimitComment=true;//第一次限时互动评论
    public int userId;
}
