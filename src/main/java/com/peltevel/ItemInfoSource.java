package com.peltevel;

// ItemInfo's owner; nothing uses either
interface ItemInfoSource {
}
