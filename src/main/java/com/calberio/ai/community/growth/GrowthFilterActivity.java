package com.calberio.ai.community.growth;

/**
 * The skill ladder of a tag class chosen in GrowthTypeActivity: GrowthDetailActivity loading its
 * levels itself (extras "title", "tagClassGroupId", "tagClassId").
 */
public class GrowthFilterActivity extends GrowthDetailActivity {
}
