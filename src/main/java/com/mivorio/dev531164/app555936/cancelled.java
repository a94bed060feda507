package com.mivorio.dev531164.app555936;

/** Type of AnimatedBanner's animationCallback field, which nothing sets or reads. */
final class cancelled
{
}
